/*
 * Converts between Java and Scala collections for Spark rows. It turns a Java list into a Scala
 * Seq and wraps Scala maps and iterators as Java views. buildValuesByTagNamesMap combines these to
 * read a named subset of a row's fields into a Java map.
 */
package com.quarotix.utils;

import java.util.List;
import java.util.Map;

import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema;

import scala.collection.Iterator;
import scala.collection.JavaConverters;
import scala.collection.Seq;

public abstract class Utils {
	/**
	 * The keys are field names resolved against the row's schema; for example, keys ["a","b"] give
	 * a map with entries a and b.
	 */
	public static Map<String,Object> buildValuesByTagNamesMap(GenericRowWithSchema rowWithSchema, List<String> keys) {
		Seq<String> scalaKeys = javaListToScalaSeq(keys);
		scala.collection.Map<String, Object> rowValuesByKeys = rowWithSchema.getValuesMap(scalaKeys);
		return scalaMapToJavaMap(rowValuesByKeys);
	}
	
	public static <T> Seq<T> javaListToScalaSeq(List<T> list) {
		return JavaConverters.asScalaIteratorConverter(list.iterator()).asScala().toSeq();
	}
	
	public static Map<String, Object> scalaMapToJavaMap(scala.collection.Map<String, Object> rowValuesByKeys) {
		// Wraps the Scala map as a Java Map view instead of copying it.
		return JavaConverters.mapAsJavaMapConverter(rowValuesByKeys).asJava();
	}

	public static java.util.Iterator<GenericRowWithSchema> scalaIteratorToJavaIterator(Iterator<GenericRowWithSchema> iterator) {
		return JavaConverters.asJavaIteratorConverter(iterator).asJava();
	}

}
