/*
 * Builds a CSV flow config with two header lines and one footer line and reads a six-line file
 * with SparkHelper. loadFlowPreProcessingData returns the header and footer rows under
 * "csv:csv:headers" and "csv:csv:footers", and loadFlowContent returns the data rows with their
 * date and timestamp fields converted.
 */
package com.quarotix.premediation.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quarotix.Flows;
import com.quarotix.premediation.beans.FlowDetails;
import com.quarotix.premediation.model.FlowTypeConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A CSV flow's headers, footers and content, with its date and timestamp conversions. */
class SparkHelperTest {

	@Test
	void headersAndFootersAreCountedOffAndDatesConverted(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("G_CSV_I_V_CAD01_202601010000_1.csv");
		// The file has two header lines, three data lines, and one footer line.
		Files.writeString(file, "H1;x;x\nH2;x;x\nA;20260110;20260110083000\nB;20260111;20260111090000\nC;20260112;20260112100000\nF;3;x\n");
		FlowTypeConfig config = new FlowTypeConfig("CSV");
		config.setFileType("csv");
		config.setHeaderLines("2");
		config.setFooterLines("1");
		config.setSchemaStruct(Flows.schema("id:string", "day:string", "at:string", "line_id:long"));
		FlowDetails details = new FlowDetails(config, file.toFile(), "grd");
		SparkSession spark = SparkHelper.getSparkDatabaseSession();

		Map<String, List<Row>> extracted = SparkHelper.loadFlowPreProcessingData(details, spark);
		// DATE_FIELDS and TIMESTAMP_FIELDS list the fields to convert under ALL. DATE_FIELD and
		// TIMESTAMP_FIELD then give each one's format under "f", keyed by the upper-cased field
		// name.
		List<Row> rows = SparkHelper.loadFlowContent(details, spark, Map.of(
				"DATE_FIELDS", Map.of("ALL", Map.of("1", "day")), "DATE_FIELD", Map.of("DAY", Map.of("f", "yyyyMMdd")),
				"TIMESTAMP_FIELDS", Map.of("ALL", Map.of("1", "at")),
				"TIMESTAMP_FIELD", Map.of("AT", Map.of("f", "yyyyMMddHHmmss")))).sort("id").collectAsList();

		assertEquals(List.of("H1", "H2"), extracted.get("csv:csv:headers").stream().map(r -> r.getString(0)).toList());
		assertEquals(List.of("F"), extracted.get("csv:csv:footers").stream().map(r -> r.getString(0)).toList());
		assertEquals(List.of("A", "B", "C"), rows.stream().map(r -> r.getString(0)).toList());
		assertEquals(Date.valueOf("2026-01-10"), rows.get(0).getAs("day"));
		assertEquals(Timestamp.valueOf("2026-01-10 08:30:00"), rows.get(0).getAs("at"));
		// line_id counts lines from the top of the file. After the two header lines, A, B and C
		// get 3, 4 and 5.
		assertEquals(List.of(3L, 4L, 5L), rows.stream().map(r -> (Long) r.getAs("line_id")).toList());
	}
}
