/*
 * Runs the test-data steps AdifTestEtl, EtecTestEtl and FpreTestEtl. For each one it registers a
 * CSV flow whose process chains the named step, writes one file named for that flow into the temp
 * directory, and runs Main in LOADING mode over it. Each test then reads the pdla_gaz and contrat
 * rows by id. load is package-visible and is also used by Re6mTestEtlTest, which sets dir by hand.
 */
package com.quarotix.etls.tests;

import static com.quarotix.Programs.cql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.datastax.driver.core.LocalDate;
import com.datastax.driver.core.Row;
import com.quarotix.Flows;
import com.quarotix.Programs;
import com.quarotix.premediation.entry.Main;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The test-data steps, as the chain of a CSV flow, writing pdla_gaz and contrat lines. */
class TestDataEtlsTest {

	@TempDir
	Path dir;

	/** Loads one CSV file (a header line, the lines, a footer line) through a flow whose chain is the step. */
	String load(String code, String step, String schema, String... lines) throws Exception {
		// The class name is built inside com.quarotix.etls.tests, so step must be a simple class
		// name in that package. The same name is also used as etl-name.
		Flows.csvFlow(code, schema, "{\"className\": \"com.quarotix.etls.tests." + step + "\", \"etl-name\": \"" + step
				+ "\", \"inputs\": {}, \"method\": \"chain\"}", true);
		// The file name holds the flow code and sequence 1, so a LOADING run for that code picks
		// it up. The data lines are wrapped in one HEADER line and one FOOTER line.
		Files.writeString(dir.resolve("GRD_" + code + "_IN_V1_CAD01_202601150800_1.csv"),
				"HEADER\n" + String.join("\n", lines) + "\nFOOTER\n");
		String out = Programs.run(Main.class, Programs.config(
				Map.of("code", code, "tenant", "grd", "mode", "LOADING", "inputs.directory", dir.toString())));
		// Any "Exception" in the captured log fails the caller's test at once. The log is returned
		// so later assertions can show it.
		assertFalse(out.contains("Exception"), out);
		return out;
	}

	static Row pdla(String id) {
		// one() gives null when the id has no row, which lets tests assert that a row is absent.
		return cql().execute("SELECT * FROM grd.pdla_gaz WHERE pdla_id = ?", id).one();
	}

	static Row contrat(String id) {
		return cql().execute("SELECT * FROM grd.contrat WHERE contrat_id = ?", id).one();
	}

	@Test
	void adifWritesAPdlaAndAContractStartingAMonthBeforeTheChange() throws Exception {
		// Besides ADIF-1, the input holds a duplicate of the ADIF-1 line and a line with an empty
		// pdla_id. Only ADIF-1 is checked.
		load("ADIFT", "AdifTestEtl", Flows.schema("pdla_id:string", "change_date:date", "line_id:long"),
				"ADIF-1;2026-03-31", "ADIF-1;2026-03-31", ";2026-03-01");

		assertEquals("ADIF-1", pdla("ADIF-1").getString("numero_pdl"));
		// The input has no wheel count, so the 5 here comes from the step itself.
		assertEquals(5, pdla("ADIF-1").getInt("nombre_roue"));
		Row contrat = contrat("ADIF-1");
		// A change on the 31st of a month gives a start one month earlier, clamped to the 28th,
		// the last day of that shorter month.
		assertEquals(LocalDate.fromYearMonthDay(2026, 2, 28), contrat.getDate("start_date"));
		assertEquals("ADIF-1", contrat.getString("pdl"));
		assertFalse(contrat.getBool("adif_recu"));
	}

	@Test
	void etecTakesFrequencyAndDatesFromTheEventType() throws Exception {
		load("ETECT", "EtecTestEtl", Flows.schema("pdla_id:string", "event_type:string", "next_releve_date:date",
				"monthly_publication_date:date", "line_id:long"),
				"ETEC-1;1;2026-02-01;2026-03-01", "ETEC-2;2;2026-02-01;2026-03-01", "ETEC-3;9;2026-02-01;2026-03-01");

		// Event type 1 gives a 1M frequency and type 2 gives 6M. ETEC-1's theoretical reading date
		// comes from next_releve_date, and ETEC-2's contract start comes from
		// monthly_publication_date.
		assertEquals(List.of("1M", "6M"), List.of(pdla("ETEC-1").getString("frequence_rlv"), pdla("ETEC-2").getString("frequence_rlv")));
		assertEquals(LocalDate.fromYearMonthDay(2026, 2, 1), pdla("ETEC-1").getDate("date_theoric_rlv"));
		assertEquals(LocalDate.fromYearMonthDay(2026, 3, 1), contrat("ETEC-2").getDate("start_date"));
		// For event type 9, both rows still exist, since getString and getDate would fail on a
		// null row, but the frequency and the start date stay null.
		assertNull(pdla("ETEC-3").getString("frequence_rlv"));
		assertNull(contrat("ETEC-3").getDate("start_date"));
	}

	@Test
	void fpreStartsContractsByFeeTypeAndSkipsOthers() throws Exception {
		load("FPRET", "FpreTestEtl", Flows.schema("pdla_id:string", "fee_type:string", "date_service:date",
				"period_start_date:date", "line_id:long"),
				"FPRE-1;P;2026-02-01;2026-03-01", "FPRE-2;R;2026-02-01;2026-03-01", "FPRE-3;X;2026-02-01;2026-03-01");

		// Fee type P starts the contract at date_service and R starts it at period_start_date.
		// Type X gets no contract at all but still gets its pdla row.
		assertEquals(LocalDate.fromYearMonthDay(2026, 2, 1), contrat("FPRE-1").getDate("start_date"));
		assertEquals(LocalDate.fromYearMonthDay(2026, 3, 1), contrat("FPRE-2").getDate("start_date"));
		assertNull(contrat("FPRE-3"));
		assertEquals("FPRE-3", pdla("FPRE-3").getString("numero_pdl"));
	}
}
