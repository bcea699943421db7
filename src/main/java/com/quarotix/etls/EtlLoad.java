/*
 * Reads a Cassandra table through the Spark Cassandra connector, using the "keyspace" and "table"
 * input params. The result can be filtered and have columns dropped. It is then published as the
 * output "dataset" and set as the dataset source for the next steps. Input params without both
 * keys cause an error log and an exception.
 */
package com.quarotix.etls;

import com.google.common.base.Strings;
import com.quarotix.premediation.helpers.SparkHelper;
import com.quarotix.utils.LoggingHelper;

import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

public class EtlLoad extends Etl {

	public EtlLoad(String name, Map<String, Object> params) {
		super(name, params);
	}

	@Override
	public StatusEnum process() throws Exception {
		if (getInputParams().containsKey("keyspace") && getInputParams().containsKey("table")) {
			SparkSession spark = SparkHelper.getSparkDatabaseSession();

			String table = (String) getInputParams().getOrDefault("table", "");
			Dataset<Row> dataset = spark.read().format("org.apache.spark.sql.cassandra")
					.option("keyspace", (String) getInputParams().getOrDefault("keyspace", "")).option("table", table)
					.load();

			// Filters are a Spark SQL condition string; columnsToDrop is split on commas without
			// trimming, so "a,b" drops a and b.
			if (!Strings.isNullOrEmpty(getFilters()))
				dataset = dataset.filter(getFilters());
			if (!Strings.isNullOrEmpty(getColumnsToDrop()))
				dataset = dataset.drop(getColumnsToDrop().split(","));

			getOutPutParams().put("dataset", dataset);
			// set the dataset source
			setDatasetSource(dataset);
			log.info(LoggingHelper.APP_MARKER,
					"loaded table " + table + " to dataset, use getOutPutParams().get('dataset')");
			getOutPutParams().putIfAbsent("dataset", getDatasetSource());
			return StatusEnum.SUCCESS;
		}
		log.error(LoggingHelper.APP_MARKER, "input params must contains key 'table' and key 'keyspace'");
		throw new Exception("input params must contains key 'table' and key 'keyspace'");
	}

}
