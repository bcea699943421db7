/*
 * Loads one RE6M CSV file once through the Re6mTestEtl step, using TestDataEtlsTest.load, and then
 * checks what the step wrote to releve_gaz, contrat, pdla_gaz and calendrier_releve_facturation.
 * The input lines cover a cyclic reading, an MHS reading, a line already in TRAITE status, and
 * pdlas that appear twice with different categories. The three tests only read the tables, so they
 * all depend on the single load in loadOnce. The log kept in out is attached to assertion
 * messages.
 */
package com.quarotix.etls.tests;

import static com.quarotix.Programs.cql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.driver.core.LocalDate;
import com.datastax.driver.core.Row;
import com.quarotix.Flows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Re6mTestEtl over one RE6M file, with its duplicate cases and its 13-month calendars. */
class Re6mTestEtlTest {

	static String out;

	@BeforeAll
	static void loadOnce() throws Exception {
		// JUnit injects @TempDir only into the instances it creates itself, so this hand-made
		// TestDataEtlsTest needs its directory set before load is called.
		Path dir = Files.createTempDirectory("re6m");
		TestDataEtlsTest test = new TestDataEtlsTest();
		test.dir = dir;
		// Each line carries seven values and leaves line_id, the last schema column, to the
		// loader.
		out = test.load("RE6MT", "Re6mTestEtl", Flows.schema("pdla_id:string", "status:string", "category_primaire:string",
				"rlv_date:date", "counter_wheels_number:integer", "counter_serial_number:string", "gaz_nature:string", "line_id:long"),
				"R1;NOUVEAU;RLV_CYCL;2026-03-15;5;SN1;79", "R2;NOUVEAU;RLV_MHS;2026-03-15;5;SN2;79",
				"R4;NOUVEAU;RLV_MES;2026-03-15;5;SN4;79", "R4;NOUVEAU;RLV_CYCL;2026-04-15;5;SN4;79",
				"R6;NOUVEAU;RLV_CYCL;2026-03-15;5;SN6;79", "R6;NOUVEAU;RLV_MHS;2026-04-15;5;SN6;79",
				"R7;TRAITE;RLV_CYCL;2026-03-15;5;SN7;79", "R8;NOUVEAU;RLV_SPE;2026-03-15;5;SN8;79",
				"R8;NOUVEAU;RLV_CYCL;2026-03-15;5;SN8;79");
	}

	static List<String> readings(String pdl) {
		// Each row becomes "date type category volume". For a null column, getLong gives 0 in this
		// driver, so a trailing 0 in an expected string may stand for a missing volume.
		return cql().execute("SELECT rlv_date, rlv_type, category_primaire, consumption_period_consumed_volume FROM grd.releve_gaz"
				+ " WHERE pdla_id = ?", pdl).all().stream()
				.map(r -> r.getDate(0) + " " + r.getString(1) + " " + r.getString(2) + " " + r.getLong(3)).collect(Collectors.toList());
	}

	static LocalDate start(String pdl) {
		// one() returns null when no contract exists, so start throws a NullPointerException in
		// that case. It is only called for pdlas that are expected to get a contract.
		return cql().execute("SELECT start_date FROM grd.contrat WHERE contrat_id = ?", pdl).one().getDate(0);
	}

	static List<Row> calendar(String pdl) {
		return cql().execute("SELECT * FROM grd.calendrier_releve_facturation WHERE pdla_id = ?", pdl).all();
	}

	@Test
	void cyclicAndMhsReadingsBecomeBilledReadings() {
		// R1's cyclic reading gives one S RLV_MES reading a month earlier, and its contract starts
		// on that day. R2's MHS reading gives an S reading two months back and an N RLV_CYCL
		// reading one month back with volume 9. R7, already TRAITE, gives nothing.
		assertEquals(List.of("2026-02-15 S RLV_MES 0"), readings("R1"), out);
		assertEquals(List.of("2026-01-15 S RLV_MES 0", "2026-02-15 N RLV_CYCL 9"), readings("R2"));
		assertEquals(LocalDate.fromYearMonthDay(2026, 2, 15), start("R1"));
		assertEquals(LocalDate.fromYearMonthDay(2026, 1, 15), start("R2"));
		assertEquals(List.of(), readings("R7"));
		// R8 has an RLV_SPE line and an RLV_CYCL line on the same day, and the step writes two
		// identical S readings for it.
		assertEquals(List.of("2026-02-15 S RLV_MES 0", "2026-02-15 S RLV_MES 0"), readings("R8"));
		// The meter serial number from the input line ends up as the pdla's code_matricule.
		assertEquals("SN2", cql().execute("SELECT code_matricule FROM grd.pdla_gaz WHERE pdla_id = 'R2'").one().getString(0));
	}

	@Test
	void duplicatedPdlasAreWrittenOnceForTheirCase() {
		// R4 has an MES line followed by a cyclic line a month later. It gets no reading, and its
		// contract starts on the MES date itself.
		assertEquals(List.of(), readings("R4"), out);
		assertEquals(LocalDate.fromYearMonthDay(2026, 3, 15), start("R4"));
		// R6 has a cyclic line followed by an MHS line a month later. It gets the same single
		// shifted reading and start as R1.
		assertEquals(List.of("2026-02-15 S RLV_MES 0"), readings("R6"));
		assertEquals(LocalDate.fromYearMonthDay(2026, 2, 15), start("R6"));
	}

	@Test
	void calendarsSpanThirteenMonthsFromTheShiftedReading() {
		// Each pair gives a pdla and the first calendar date it should have, which matches the
		// contract start checked in the other tests.
		for (String[] pdlAndFirst : new String[][] { { "R1", "2026-02-15" }, { "R2", "2026-01-15" }, { "R4", "2026-03-15" },
				{ "R6", "2026-02-15" } }) {
			List<Row> months = calendar(pdlAndFirst[0]);
			// The first row is taken as the earliest month, so the test relies on rows coming back
			// in date order within a pdla_id. The first month is not billable (N), the other
			// twelve are billable (O), and the thirteenth is not to be estimated (N).
			assertEquals(13, months.size(), pdlAndFirst[0] + out);
			assertEquals(pdlAndFirst[1], months.get(0).getDate("date_theoric_rlv").toString());
			assertEquals("N", months.get(0).getString("facturable"));
			assertTrue(months.subList(1, 13).stream().allMatch(m -> "O".equals(m.getString("facturable"))));
			assertEquals("N", months.get(12).getString("a_estimer"));
		}
	}
}
