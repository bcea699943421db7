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

/** J1 to J3: Main in LOADING mode, through the flow's chain to Cassandra and the OK or KO folder. */
class FlowLoadingTest {

	static final String STORE_READINGS = "{\"className\":\"com.quarotix.etls.EtlStore\",\"etl-name\":\"store\",\"inputs\":{},"
			+ "\"columnsToDrop\":\"line_id\",\"options\":{\"keyspace\":\"grd\",\"table\":\"releve_gaz\"},\"method\":\"chain\"}";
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
		Flows.param("J1CSV", "DATE_FIELDS", "ALL", Map.of("1", "rlv_date"));
		Flows.param("J1CSV", "DATE_FIELD", "rlv_date", Map.of("format", "yyyyMMdd"));
		Flows.status("J1CSV");
		Files.writeString(dir.resolve("GRD_J1CSV_IN_V1_CAD01_202601150800_2.csv"),
				"H;J1CSV;20260115\nJ1-B;20260112;R;1;1500\nF;1\n");
		Files.writeString(dir.resolve("GRD_J1CSV_IN_V1_CAD01_202601150800_1.csv"),
				"H;J1CSV;20260115\nJ1-A;20260110;R;1;1200\nJ1-A;20260111;R;2;1300\nF;2\n");

		String out = load("J1CSV");

		List<Row> rows = cql().execute("SELECT * FROM grd.releve_gaz WHERE pdla_id IN ('J1-A', 'J1-B', 'H', 'F')").all();
		assertEquals(3, rows.size(), out);
		assertEquals(LocalDate.fromYearMonthDay(2026, 1, 10), rows.get(0).getDate("rlv_date"));
		assertEquals(1200L, rows.get(0).getLong("consumption_period_end_index"));
		assertTrue(Files.exists(dir.resolve("OK/GRD_J1CSV_IN_V1_CAD01_202601150800_1.csv")), out);
		assertTrue(Files.exists(dir.resolve("OK/GRD_J1CSV_IN_V1_CAD01_202601150800_2.csv")), out);
		Row status = cql().execute("SELECT * FROM grd.file_processing_status WHERE code = 'J1CSV'").one();
		assertEquals("PROCESSED", status.getString("status"));
		assertEquals("GRD_J1CSV_IN_V1_CAD01_202601150800_2.csv", status.getString("file_name"));
		assertEquals(2L, status.getLong("file_seq"));
	}
}
