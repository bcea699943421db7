/*
 * Starts the Estimatrice HTTP service through Programs.stub and seeds four pdlas. Each gets a
 * calendar row, a real reading in FACTURE status and a car value. EstimatedRlvGeneratorLauncher
 * then runs once for one day, and the tests check the estimated (type E) readings it wrote. The
 * first two tests share that single run. The credential test seeds its own pdla on a later day, so
 * the shared run does not reach it.
 */
package com.quarotix.premediation.estimated.rlv;

import static com.quarotix.Programs.cql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.driver.core.LocalDate;
import com.datastax.driver.core.Row;
import com.quarotix.Programs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The estimated-reading generator against the Estimatrice stand-in. */
class EstimatedRlvGeneratorTest {

	/**
	 * The service processes are kept here so stop can destroy them after all tests.
	 */
	static List<Process> estimatrice = new ArrayList<>();
	static String url;
	static String out;

	/**
	 * java.sql.Date.valueOf gives local midnight, while LocalDate.fromMillisSinceEpoch counts days
	 * in UTC. Adding 43200000 ms (12 hours) keeps the day unchanged for zone offsets under 12
	 * hours. The reading inserted alongside is a real reading (R) with end index 1200.
	 */
	static void pair(String pdl, String day, String facturable, String car) {
		cql().execute("INSERT INTO grd.calendrier_releve_facturation (pdla_id, date_theoric_rlv, a_estimer, facturable)"
				+ " VALUES (?, ?, 'O', ?)", pdl, LocalDate.fromMillisSinceEpoch(java.sql.Date.valueOf(day).getTime() + 43200000), facturable);
		cql().execute("INSERT INTO grd.releve_gaz (pdla_id, rlv_date, rlv_type, rlv_id, rlv_statut, consumption_period_end_date,"
				+ " consumption_period_end_index) VALUES (?, '2026-04-01', 'R', '1', 'FACTURE', '2026-04-01', 1200)", pdl);
		cql().execute("INSERT INTO grd.pdla_gaz (pdla_id, car) VALUES (?, ?)", pdl, car);
	}

	/**
	 * Only the tenant, the day and the password change between calls. The URL always points to the
	 * service started in generateOnce.
	 */
	static String generate(String tenant, String day, String password) throws Exception {
		return Programs.run(EstimatedRlvGeneratorLauncher.class, Programs.config(Map.of("code", "RLV_GENERATOR", "tenant",
				tenant, "rlv.date", day, "estimatrice.url", url, "oc.username", "oc", "oc.password", password)));
	}

	static Row estimated(String pdl) {
		return cql().execute("SELECT * FROM grd.releve_gaz WHERE pdla_id = ? AND rlv_type = 'E' ALLOW FILTERING", pdl).one();
	}

	@BeforeAll
	static void generateOnce() throws Exception {
		// The stub receives the credentials it expects, so a call with a different password gets
		// HTTP 401.
		int port = Programs.stub(estimatrice, "estimatrice/Estimatrice.java", "oc", "secret");
		url = "http://127.0.0.1:" + port + "/estimatrice";
		pair("EST-O", "2026-06-01", "O", "11200");
		pair("EST-N", "2026-06-01", "N", "11200");
		pair("EST-X", "2026-06-01", "X", "11200");
		// The car value "unknown" gives an answer the generator skips, so EST-BAD gets no
		// estimated reading.
		pair("EST-BAD", "2026-06-01", "O", "unknown");
		out = generate("grd", "2026-06-01", "secret");
	}

	@AfterAll
	static void stop() {
		estimatrice.forEach(Process::destroy);
	}

	@Test
	void billedReadingsGetAnEstimatedReading() {
		Row row = estimated("EST-O");
		assertNotNull(row, out);
		// The period runs from the seeded real reading to the generation day, and its start index
		// is that reading's 1200. The energy, the volume and the end index come from the service's
		// answer.
		assertEquals(LocalDate.fromYearMonthDay(2026, 6, 1), row.getDate("rlv_date"));
		assertEquals(LocalDate.fromYearMonthDay(2026, 4, 1), row.getDate("consumption_period_start_date"));
		assertEquals(LocalDate.fromYearMonthDay(2026, 6, 1), row.getDate("consumption_period_end_date"));
		assertEquals(1872L, row.getLong("consumption_period_consumed_energy"));
		assertEquals(167L, row.getLong("consumption_period_consumed_volume"));
		assertEquals(1200L, row.getLong("consumption_period_start_index"));
		assertEquals(26433L, row.getLong("consumption_period_end_index"));
		assertEquals("A_FACTURER", row.getString("rlv_statut"));
		assertNotNull(row.getTimestamp("created"));
	}

	@Test
	void statusFollowsFacturableAndInvalidAnswersAreSkipped() {
		// facturable N gives NON_FACTURABLE. The value X falls back to FACTURE, while O gave
		// A_FACTURER above.
		assertEquals("NON_FACTURABLE", estimated("EST-N").getString("rlv_statut"), out);
		assertEquals("FACTURE", estimated("EST-X").getString("rlv_statut"));
		assertNull(estimated("EST-BAD"));
	}

	@Test
	void wrongCredentialsAndBlankTenantAddNothing() throws Exception {
		pair("EST-AUTH", "2026-07-01", "O", "11200");
		String refused = generate("grd", "2026-07-01", "wrong");
		assertTrue(refused.contains("HTTP error code : 401"), refused);
		assertNull(estimated("EST-AUTH"));
		// A blank tenant stops the run with a message before any reading is written.
		assertTrue(generate(" ", "2026-07-01", "secret").contains("Parms tenant or restUrl Cannot be empty"));
	}
}
