/*
 * Reads flow files through Spark in two stages: a pre-processing stage that pulls out the header
 * and footer lines of a CSV file or the Entete elements of an XML file, and a content stage that
 * loads the data rows with the configured schema, strips those same header and footer lines from a
 * CSV, then converts configured columns to dates and timestamps. Every reader takes the session
 * built by getSparkDatabaseSession, which also carries the Cassandra connection settings. The
 * shared CSV options and the row_index column tie the pieces together: row_index records file
 * order so footers and headers can be cut off by position and then dropped.
 */
package com.quarotix.premediation.helpers;

import static com.quarotix.premediation.helpers.SchemaHelper.jsonToStructTypeSchema;
import static org.apache.spark.sql.functions.asc;
import static org.apache.spark.sql.functions.desc;
import static org.apache.spark.sql.functions.monotonically_increasing_id;
import static org.apache.spark.sql.functions.to_date;
import static org.apache.spark.sql.functions.to_timestamp;

import com.quarotix.premediation.beans.FlowDetails;
import com.quarotix.premediation.exceptions.FlowFormatException;
import com.quarotix.premediation.exceptions.FlowTypeException;
import com.quarotix.premediation.model.FlowTypeConfig;
import com.quarotix.premediation.persistance.CassandraHelper;
import com.quarotix.utils.PropertiesHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;

public abstract class SparkHelper {

	/**
	 * Temporary column holding a monotonically increasing id per row; it marks line position when
	 * cutting headers or footers and is dropped before results are returned.
	 */
	private static final String ROW_INDEX = "row_index";

	/**
	 * CSV options shared by every CSV read here; header is false so header and footer lines come
	 * back as ordinary rows instead of being taken as column names, and inferSchema only matters
	 * in the reads that pass no explicit schema.
	 */
	private static final Map<String, String> options = new HashMap<String, String>();

	static {
		options.put("header", "false");
		options.put("delimiter", ";");
		options.put("inferSchema", "true");
		options.put("charset", "UTF-8");
	}

	/**
	 * getOrCreate returns an already active session if one exists; one shuffle partition makes
	 * each sort below produce a single ordered partition.
	 */
	public static SparkSession getSparkDatabaseSession() {
		String sparkMaster = PropertiesHelper.getPropertyValue("spark.master");
		String appName = PropertiesHelper.getPropertyValue("app.name"); 
		String databaseHost = PropertiesHelper.getPropertyValue("cassandra.server"); 
		String databasePort = PropertiesHelper.getPropertyValue("cassandra.port");
		return SparkSession.builder().config("spark.cassandra.connection.host", databaseHost)
				.config("spark.cassandra.connection.port", databasePort)
				.config("spark.debug.maxToStringFields", 999999)
				.config("spark.network.timeout", 600)
				.config("spark.sql.shuffle.partitions", "1")
				.master(sparkMaster).appName(appName).getOrCreate();
	}
	
	/**
	 * Each Entete element of the XML file becomes one row, so the list holds one entry per header
	 * block.
	 */
	public static List<Row> extractXmlHeaders(File flowFileToProcess, SparkSession sparkSession) {
		Dataset<Row> dataset = sparkSession.sqlContext().read().format("com.databricks.spark.xml").option("path", flowFileToProcess.getAbsolutePath()).option("rowTag", "Entete")
				.load();
		return dataset.collectAsList();
	}

	/**
	 * Reads the whole file but collects only headersNumber rows.
	 */
	public static List<Row> extractHeaders(int headersNumber, File flowFileToProcess, SparkSession sparkSession ) {
		return sparkSession.read().format("csv").options(options).csv(flowFileToProcess.getAbsolutePath()).limit(headersNumber).collectAsList();
	}

	public static List<Row> extractFooters(int footersNumber, File flowFileToProcess, SparkSession sparkSession) {
		return sparkSession.read().format("csv").options(options).csv(flowFileToProcess.getAbsolutePath()).withColumn(ROW_INDEX, monotonically_increasing_id()).sort(desc(ROW_INDEX)).limit(footersNumber)
				.sort(asc(ROW_INDEX)).drop(ROW_INDEX).collectAsList();
	}
	
	/**
	 * Keys follow fileType:fileType:section, giving csv:csv:headers and csv:csv:footers for CSV or
	 * xml:xml:headers for XML; any other file type throws FlowTypeException, and Integer.valueOf
	 * throws NumberFormatException for a non-numeric line count.
	 */
	public static Map<String, List<Row>> loadFlowPreProcessingData(FlowDetails flowDetails, SparkSession sparkSession) throws FlowTypeException, FlowFormatException {
		final Map<String, List<Row>> flowPreProcessingDataMap = new HashMap<String, List<Row>>();
		List<Row> lines = null;
		String key = null;
		final FlowTypeConfig flowTypeConfig = flowDetails.getFlowTypeConfig();
		final File flowFileToProcess = flowDetails.getFlowFile();

		switch(flowTypeConfig.getFileType()) {
		case "csv":
			key = new StringBuilder(flowTypeConfig.getFileType()).append(":").append(flowTypeConfig.getFileType()).append(":").append("headers").toString();
			lines = SparkHelper.extractHeaders(Integer.valueOf(flowTypeConfig.getHeaderLines()), flowFileToProcess, sparkSession);
			flowPreProcessingDataMap.put(key, lines);
			key = new StringBuilder(flowTypeConfig.getFileType()).append(":").append(flowTypeConfig.getFileType()).append(":").append("footers").toString();
			lines = SparkHelper.extractFooters(Integer.valueOf(flowTypeConfig.getFooterLines()), flowFileToProcess, sparkSession);
			flowPreProcessingDataMap.put(key, lines);
			break;

		case "xml":
			key = new StringBuilder(flowTypeConfig.getFileType()).append(":").append(flowTypeConfig.getFileType()).append(":").append("headers").toString();
			lines = SparkHelper.extractXmlHeaders(flowFileToProcess, sparkSession);
			flowPreProcessingDataMap.put(key, lines);
			break;
		default:
			throw new FlowTypeException(flowTypeConfig);
		}
		return flowPreProcessingDataMap;
	}

	public static Dataset<Row> loadFlowContent(FlowDetails flowDetails, SparkSession sparkSession,
			Map<String, Map<String, Map<String, String>>> params) throws Exception {
		// Headers and footers are removed first, so only data rows reach the date conversions.
		Dataset<Row> res = removeHeadersAndFooters(flowDetails, sparkSession);
		res = transformDates(params, res);
		return res;
	}

	private static Dataset<Row> transformDates(Map<String, Map<String, Map<String, String>>> params,
			Dataset<Row> res) {
		// Each call only touches the columns listed for its own type, dates first, then
		// timestamps.
		res = changeFieldsFormat(params, res, DataTypes.DateType);
		res = changeFieldsFormat(params, res, DataTypes.TimestampType);
		return res;
	}

	/**
	 * Looks up DATE_FIELDS or TIMESTAMP_FIELDS, takes its ALL entry whose values are column names,
	 * and for each name finds a pattern under DATE_FIELD or TIMESTAMP_FIELD keyed by the
	 * upper-cased name, using the first value of that inner map. Example:
	 * DATE_FIELDS={ALL={1=birth}} and DATE_FIELD={BIRTH={f=yyyyMMdd}} turn column birth into
	 * to_date(birth, 'yyyyMMdd'). Columns without a pattern entry stay unchanged, and any other
	 * data type leaves fields null so res is returned as is.
	 */
	private static Dataset<Row> changeFieldsFormat(Map<String, Map<String, Map<String, String>>> flowProperties,
			Dataset<Row> res, DataType datetype) {
		Map<String, Map<String, String>> fields = null;
		String fieldType = "";
		if (datetype.equals(DataTypes.DateType)) {
			fields = flowProperties.get("DATE_FIELDS");
			fieldType = "DATE_FIELD";
		} else if (datetype.equals(DataTypes.TimestampType)) {
			fields = flowProperties.get("TIMESTAMP_FIELDS");
			fieldType = "TIMESTAMP_FIELD";
		}
		if (fields != null && !fields.isEmpty() && fields.containsKey("ALL")) {
			Map<String, String> allDateFields = fields.get("ALL");
			if (allDateFields != null && !allDateFields.isEmpty()) {
				Map<String, Map<String, String>> dateFieldsFormat = flowProperties.get(fieldType);
				for (String field : allDateFields.values()) {
					if (dateFieldsFormat.containsKey(field.toUpperCase())) {
						Map<String, String> fieldV = dateFieldsFormat.get(field.toUpperCase());
						if (!fieldV.values().isEmpty() && fieldV.values().iterator().hasNext()) {
							String fieldFormat = fieldV.values().iterator().next();
							if (datetype.equals(DataTypes.DateType)) {
								res = res.withColumn(field, to_date(res.col(field), fieldFormat).cast(datetype));
							} else if (datetype.equals(DataTypes.TimestampType)) {
								res = res.withColumn(field, to_timestamp(res.col(field), fieldFormat).cast(datetype));
							}
						}
					}

				}
			}
		}
		return res;
	}

	private static Dataset<Row> removeHeadersAndFooters(FlowDetails flowDetails,
			SparkSession sparkSession) throws Exception {

		Dataset<Row> res = null;
		final FlowTypeConfig flowTypeConfig = flowDetails.getFlowTypeConfig();
		File flowFile = flowDetails.getFlowFile();
		String flowRowTag;
		switch(flowTypeConfig.getFileType()) {
		case "xml":
			try {
				// Content rows use the JSON-described schema and the configured row tag;
				// dateFormat yyyyMMdd applies to date fields in that schema.
				final StructType structType = jsonToStructTypeSchema(flowTypeConfig.getSchemaStruct(), false);
				flowRowTag = flowTypeConfig.getRowTag();
				res = sparkSession.sqlContext().read().format("com.databricks.spark.xml").schema(structType)
						.option("dateFormat","yyyyMMdd")
						.option("path", flowFile.getAbsolutePath()).option("rowTag", flowRowTag)
						.load();
			} catch (Exception e) {
				// Prints the trace and rethrows, so the caller still receives the failure.
				e.printStackTrace();
				throw e;
			}
			break;
		case "csv":
			final int headersNumber = Integer.parseInt(flowTypeConfig.getHeaderLines());
			final int footersNumber = Integer.parseInt(flowTypeConfig.getFooterLines());
			final StructType structType = jsonToStructTypeSchema(flowTypeConfig.getSchemaStruct(), false);
			// row_index is attached before any trimming so each row keeps its file position;
			// persist stops the file from being re-read by the counts and later steps.
			res = sparkSession.read().format("csv").options(options).schema(structType).csv(flowFile.getAbsolutePath()).withColumn(ROW_INDEX, monotonically_increasing_id())
					.persist();
			long count = res.count();
			res = CassandraHelper.addLinesIds(res);
			// Keeps count minus footersNumber rows, cutting the footer lines; Math.toIntExact
			// throws ArithmeticException once the count exceeds the int range.
			res = res.limit(Math.toIntExact(count) - footersNumber);
			count = res.count();
			// Sorting by row_index descending and keeping count minus headersNumber rows cuts the
			// first headersNumber lines, leaving the result in descending order. Example: 10
			// lines, 2 headers, 1 footer: the first limit keeps 9 rows, this one keeps 7, indices
			// 8 down to 2.
			res = res.sort(desc(ROW_INDEX)).limit(Math.toIntExact(count) - headersNumber).drop(ROW_INDEX);
			res.persist();
			break;
		default:
			throw new FlowFormatException(flowTypeConfig);
		}
		
		return res;
	}
}
