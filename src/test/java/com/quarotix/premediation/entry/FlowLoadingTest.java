/*
 * Runs Main in LOADING mode end to end. Each test registers a flow through Flows, writes input
 * files into a temp directory, runs Main via Programs.run, and then checks the Cassandra rows,
 * whether the file was moved to OK or KO, and the captured log. The CSV test covers processing
 * order by sequence, date parsing and the file_processing_status record. The XML test covers XSD
 * validation, a row that fails it, and a schema that cannot be parsed. The last test chains a step
 * class that does not exist.
 */
package com.quarotix.premediation.entry;

import static com.quarotix.Programs.cql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.driver.core.LocalDate;
import com.datastax.driver.core.Row;
import com.quarotix.Flows;
import com.quarotix.Programs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Main in LOADING mode, through the flow's chain to Cassandra and the OK or KO folder. */
class FlowLoadingTest {

	/**
	 * Chains EtlStore into grd.releve_gaz and drops line_id first, so the loader's line number is
	 * not written with the reading.
	 */
	static final String STORE_READINGS = "{\"className\":\"com.quarotix.etls.EtlStore\",\"etl-name\":\"store\",\"inputs\":{},"
			+ "\"columnsToDrop\":\"line_id\",\"options\":{\"keyspace\":\"grd\",\"table\":\"releve_gaz\"},\"method\":\"chain\"}";
	/**
	 * rlv_date is read as a string here, so it becomes a date only through the DATE_FIELDS and
	 * DATE_FIELD parameters set in the CSV test.
	 */
	static final String READINGS = Flows.schema("pdla_id:string", "rlv_date:string", "rlv_type:string", "rlv_id:string",
			"consumption_period_end_index:long", "line_id:long");

	@TempDir
	Path dir;

	String load(String code) throws Exception {
		return Programs.run(Main.class, Programs.config(
				Map.of("code", code, "tenant", "grd", "mode", "LOADING", "inputs.directory", dir.toString())));
	}

	@Test
	void csvFilesAreStoredInOrderAndMovedToOk() throws Exception {
		Flows.csvFlow("J1CSV", READINGS, STORE_READINGS, false);
		// DATE_FIELDS lists rlv_date under key "1" for all records, and DATE_FIELD gives it the
		// yyyyMMdd format. This turns 20260110 into a real date.
		Flows.param("J1CSV", "DATE_FIELDS", "ALL", Map.of("1", "rlv_date"));
		Flows.param("J1CSV", "DATE_FIELD", "rlv_date", Map.of("format", "yyyyMMdd"));
		// Creates the file_processing_status row that the run updates; RulesHelperTest shows
		// nothing is recorded when no such row exists.
		Flows.status("J1CSV");
		// Sequence 2 is written before sequence 1, so any order seen later must come from the file
		// names, not from write order. Each file starts with an H line and ends with an F line
		// that counts its data lines.
		Files.writeString(dir.resolve("GRD_J1CSV_IN_V1_CAD01_202601150800_2.csv"),
				"H;J1CSV;20260115\nJ1-B;20260112;R;1;1500\nF;1\n");
		Files.writeString(dir.resolve("GRD_J1CSV_IN_V1_CAD01_202601150800_1.csv"),
				"H;J1CSV;20260115\nJ1-A;20260110;R;1;1200\nJ1-A;20260111;R;2;1300\nF;2\n");

		String out = load("J1CSV");

		// 'H' and 'F' are included in the query so that any stored header or footer line would
		// show up in the count.
		List<Row> rows = cql().execute("SELECT * FROM grd.releve_gaz WHERE pdla_id IN ('J1-A', 'J1-B', 'H', 'F')").all();
		// Three rows are expected: two from sequence 1 and one from sequence 2.
		assertEquals(3, rows.size(), out);
		assertEquals(LocalDate.fromYearMonthDay(2026, 1, 10), rows.get(0).getDate("rlv_date"));
		assertEquals(1200L, rows.get(0).getLong("consumption_period_end_index"));
		assertTrue(Files.exists(dir.resolve("OK/GRD_J1CSV_IN_V1_CAD01_202601150800_1.csv")), out);
		assertTrue(Files.exists(dir.resolve("OK/GRD_J1CSV_IN_V1_CAD01_202601150800_2.csv")), out);
		Row status = cql().execute("SELECT * FROM grd.file_processing_status WHERE code = 'J1CSV'").one();
		assertEquals("PROCESSED", status.getString("status"));
		// The status holds the last file processed, sequence 2, which shows the files ran as 1 and
		// then 2.
		assertEquals("GRD_J1CSV_IN_V1_CAD01_202601150800_2.csv", status.getString("file_name"));
		assertEquals(2L, status.getLong("file_seq"));
	}

	/**
	 * Describes a Flux element with one Entete holding an Emetteur, followed by any number of
	 * Releve elements. Each Releve has five child elements, and consumption_period_end_index is
	 * typed xs:long.
	 */
	static final String XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"Flux\"><xs:complexType>"
			+ "<xs:sequence><xs:element name=\"Entete\"><xs:complexType><xs:sequence><xs:element name=\"Emetteur\" type=\"xs:string\"/>"
			+ "</xs:sequence></xs:complexType></xs:element><xs:element name=\"Releve\" maxOccurs=\"unbounded\"><xs:complexType>"
			+ "<xs:sequence><xs:element name=\"pdla_id\" type=\"xs:string\"/><xs:element name=\"rlv_date\" type=\"xs:string\"/>"
			+ "<xs:element name=\"rlv_type\" type=\"xs:string\"/><xs:element name=\"rlv_id\" type=\"xs:string\"/>"
			+ "<xs:element name=\"consumption_period_end_index\" type=\"xs:long\"/></xs:sequence></xs:complexType></xs:element>"
			+ "</xs:sequence></xs:complexType></xs:element></xs:schema>";

	/**
	 * Only the pdla and the end index change between calls. The date, type and reading id stay
	 * fixed.
	 */
	static String releve(String pdl, String index) {
		return "<Releve><pdla_id>" + pdl + "</pdla_id><rlv_date>20260110</rlv_date><rlv_type>R</rlv_type><rlv_id>1</rlv_id>"
				+ "<consumption_period_end_index>" + index + "</consumption_period_end_index></Releve>";
	}

	@Test
	void xmlFileIsValidatedThenItsRowsAreStored() throws Exception {
		Flows.xmlFlow("J2XML", Flows.schema("pdla_id:string", "rlv_date:date", "rlv_type:string", "rlv_id:string",
				"consumption_period_end_index:long"), "Releve", XSD, STORE_READINGS);
		Files.writeString(dir.resolve("GRD_J2XML_IN_V1_CAD01_202601150800_1.xml"), "<Flux><Entete><Emetteur>GRD</Emetteur>"
				+ "</Entete>" + releve("J2-A", "1200") + releve("J2-B", "700") + "</Flux>");
		// "not a number" fails the xs:long type. This file should land in KO with the "does not
		// pass the basic rules" message, while the first file's two rows are stored.
		Files.writeString(dir.resolve("GRD_J2XML_IN_V1_CAD01_202601150800_2.xml"), "<Flux><Entete><Emetteur>GRD</Emetteur>"
				+ "</Entete>" + releve("J2-C", "not a number") + "</Flux>");

		String out = load("J2XML");

		List<Row> rows = cql().execute("SELECT * FROM grd.releve_gaz WHERE pdla_id IN ('J2-A', 'J2-B', 'J2-C')").all();
		assertEquals(2, rows.size(), out);
		assertEquals(LocalDate.fromYearMonthDay(2026, 1, 10), rows.get(0).getDate("rlv_date"));
		assertEquals(1200L, rows.get(0).getLong("consumption_period_end_index"));
		assertTrue(Files.exists(dir.resolve("OK/GRD_J2XML_IN_V1_CAD01_202601150800_1.xml")), out);
		assertTrue(Files.exists(dir.resolve("KO/GRD_J2XML_IN_V1_CAD01_202601150800_2.xml")), out);
		assertTrue(out.contains("does not pass the basic rules"), out);

		// The schema JSON is cut off after its opening, so it cannot be parsed. The run should
		// still move the file to KO instead of crashing.
		Flows.xmlFlow("J2BADSCHEMA", "{\"fields\": [", "Releve", XSD, STORE_READINGS);
		Files.writeString(dir.resolve("GRD_J2BADSCHEMA_IN_V1_CAD01_202601150800_1.xml"), "<Flux><Entete><Emetteur>GRD</Emetteur>"
				+ "</Entete>" + releve("J2-D", "900") + "</Flux>");
		out = load("J2BADSCHEMA");
		assertTrue(Files.exists(dir.resolve("KO/GRD_J2BADSCHEMA_IN_V1_CAD01_202601150800_1.xml")), out);
	}

	@Test
	void failingFlowMovesTheFileToKo() throws Exception {
		// NoSuchEtl cannot be loaded. The run should log the ClassNotFoundException, move the file
		// to KO and set the exit status to 1.
		Flows.csvFlow("J3BAD", READINGS, "{\"className\":\"com.quarotix.etls.NoSuchEtl\",\"inputs\":{},\"method\":\"chain\"}", true);
		Files.writeString(dir.resolve("GRD_J3BAD_IN_V1_CAD01_202601150800_1.csv"), "H\nJ3-A;20260110;R;1;1\nF\n");

		String out = load("J3BAD");

		assertTrue(Files.exists(dir.resolve("KO/GRD_J3BAD_IN_V1_CAD01_202601150800_1.csv")), out);
		assertTrue(out.contains("ClassNotFoundException: com.quarotix.etls.NoSuchEtl"), out);
		assertEquals(1, Programs.exitStatus);
	}
}
