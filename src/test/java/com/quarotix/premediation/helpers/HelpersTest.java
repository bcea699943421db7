/*
 * Calls DatasetHelpers, SchemaHelper, RowHelper and Utils.buildValuesByTagNamesMap directly, on
 * small in-memory datasets and rows built with the shared Spark session from SparkHelper.
 */
package com.quarotix.premediation.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quarotix.utils.Utils;

import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema;
import org.apache.spark.sql.types.ArrayType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.jupiter.api.Test;

import scala.Tuple3;

/** The dataset, row, schema and Scala helpers that steps and scripts call. */
class HelpersTest {

	@Test
	void datasetHelpersFindDuplicatesAndExcludeValues() {
		SparkSession spark = SparkHelper.getSparkDatabaseSession();
		Dataset<Row> ds = spark.sql("select * from values (1, 'a'), (2, 'a'), (3, 'b') as t(id, code)");

		// Codes 'a' (ids 1 and 2) and 'b' (id 3) give exactly one duplicate row. Excluding 'a'
		// leaves only id 3.
		assertEquals(1, DatasetHelpers.dsDuplicate(ds, List.of("code"), "id").count());
		assertEquals(List.of(3), DatasetHelpers.isNotIn(ds, "code", new Object[] { "a" }).select("id").as(
				org.apache.spark.sql.Encoders.INT()).collectAsList());
	}

	@Test
	void schemaHelperReadsNestedTypesOrForcesStrings() throws Exception {
		// A Spark JSON schema with a bigint n and an array of structs, each holding a date d.
		String json = "{\"fields\":[{\"name\":\"n\",\"type\":\"bigint\",\"nullable\":true,\"metadata\":{}},"
				+ "{\"name\":\"items\",\"type\":{\"type\":\"array\",\"elementType\":{\"fields\":[{\"name\":\"d\","
				+ "\"type\":\"date\",\"nullable\":true,\"metadata\":{}}]}},\"nullable\":true,\"metadata\":{}}]}";

		StructType schema = SchemaHelper.jsonToStructTypeSchema(json, false);

		assertEquals(DataTypes.LongType, schema.apply("n").dataType());
		assertEquals(DataTypes.DateType, ((StructType) ((ArrayType) schema.apply("items").dataType()).elementType()).apply("d").dataType());
		// With the second argument set to true, even the nested array column is read as a string.
		assertEquals(DataTypes.StringType, SchemaHelper.jsonToStructTypeSchema(json, true).apply("items").dataType());
	}

	@Test
	void rowHelperAndUtilsWorkOnRowsWithSchema() {
		StructType schema = new StructType().add("a", "string").add("b", "long");
		// Adds a string column c holding "y", then replaces b's 1 with 2. The map built from b and
		// c must show both changes.
		Row row = RowHelper.addColumns(new GenericRowWithSchema(new Object[] { "x", 1L }, schema),
				List.of(new Tuple3<>("c", "string", "y")));
		row = RowHelper.set(row, Map.of("b", 2L));

		assertEquals(Map.of("b", 2L, "c", "y"), Utils.buildValuesByTagNamesMap((GenericRowWithSchema) row, List.of("b", "c")));
	}
}
