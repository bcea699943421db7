/*
 * Integration tests that run Main in TREATMENT mode in a separate JVM. Each flow's process JSON
 * loads rows from a grd table and hands them to EtlStore steps, and the tests then read the tables
 * back through CQL. tables creates every table the etls tests use and is shared with the other
 * test classes. treat writes the flow config and returns the program output, which the assertions
 * use as their message.
 */
package com.quarotix.etls;

import static com.quarotix.Programs.cql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.driver.core.Row;
import com.quarotix.Programs;
import com.quarotix.premediation.entry.Main;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** TREATMENT flows that load a table and store what they loaded. */
class EtlLoadStoreTest {

	@BeforeAll
	static void tables() {
		cql().execute("CREATE TABLE IF NOT EXISTS grd.test_items (id text PRIMARY KEY, label text, amount int, status text)");
		cql().execute("CREATE TABLE IF NOT EXISTS grd.test_items_copy (id text PRIMARY KEY, label text, amount int, status text)");
		cql().execute("CREATE TABLE IF NOT EXISTS grd.test_staged (id text PRIMARY KEY, tmp_label_in text, amount int)");
		cql().execute("CREATE TABLE IF NOT EXISTS grd.test_staged_rejects (id text PRIMARY KEY, tmp_label_in text, amount int)");
		cql().execute("CREATE TABLE IF NOT EXISTS grd.test_messages (id text PRIMARY KEY, label text, created date, status text)");
		cql().execute("CREATE TABLE IF NOT EXISTS grd.test_joined (id text PRIMARY KEY, label text, origin text, m_label text, m_side text)");
		cql().execute("CREATE TABLE IF NOT EXISTS grd.test_union (id text PRIMARY KEY, label text, note text)");
		// id and at together form the primary key, so a delete must give both parts.
		cql().execute("CREATE TABLE IF NOT EXISTS grd.test_events (id text, at timestamp, PRIMARY KEY (id, at))");
	}

	/**
	 * A second insert with the same code replaces that code's process, because code keys the row.
	 */
	static String treat(String code, String process) throws Exception {
		cql().execute("INSERT INTO grd.flow_types_config (code, process, for_test) VALUES (?, ?, true)", code, process);
		return Programs.run(Main.class, Programs.config(Map.of("code", code, "tenant", "grd", "mode", "TREATMENT")));
	}

	@Test
	void treatmentLoadsFilteredRowsAndStoresThem() throws Exception {
		// J7-1, with amount 50, passes the amount > 10 filter, and J7-2, with amount 5, does not.
		cql().execute("INSERT INTO grd.test_items (id, label, amount, status) VALUES ('J7-1', 'big', 50, 'NEW')");
		cql().execute("INSERT INTO grd.test_items (id, label, amount, status) VALUES ('J7-2', 'small', 5, 'NEW')");

		// filters and columnsToDrop apply on the load step, before the chained store.
		String out = treat("J4TREAT", """
				{"className": "com.quarotix.etls.EtlLoad", "etl-name": "load", "method": "chain",
				 "inputs": {"keyspace": "grd", "table": "test_items"},
				 "filters": "id like 'J7-%' and amount > 10", "columnsToDrop": "status",
				 "nexts": [{"className": "com.quarotix.etls.EtlStore", "etl-name": "store", "inputs": {},
				   "options": {"keyspace": "grd", "table": "test_items_copy"}}]}""");

		List<Row> rows = cql().execute("SELECT * FROM grd.test_items_copy WHERE id IN ('J7-1', 'J7-2')").all();
		// A single row shows that the filter kept J7-2 out.
		assertEquals(1, rows.size(), out);
		assertEquals("big", rows.get(0).getString("label"));
		// status was dropped on the load, so the copied row has no status.
		assertNull(rows.get(0).getString("status"));
	}

	@Test
	void storeRenamesFiltersAndHonoursTheRejectFlags() throws Exception {
		// J8-1, with amount 3, should reach the main store, and J8-2, with amount -1, should reach
		// the rejects table.
		cql().execute("INSERT INTO grd.test_staged (id, tmp_label_in, amount) VALUES ('J8-1', 'kept', 3)");
		cql().execute("INSERT INTO grd.test_staged (id, tmp_label_in, amount) VALUES ('J8-2', 'rejected', -1)");

		// The flow has three stores. The first strips tmp_ and _in, so tmp_label_in becomes label,
		// and drops amount. rejects-off sets save.in.Rejects.Table to false, so it writes nothing
		// even though J8-1 passes its filter. rejects writes J8-2.
		String out = treat("J8STORE", """
				{"className": "com.quarotix.etls.EtlLoad", "etl-name": "load", "method": "chain",
				 "inputs": {"keyspace": "grd", "table": "test_staged"}, "filters": "id like 'J8-%'",
				 "nexts": [
				  {"className": "com.quarotix.etls.EtlStore", "etl-name": "store",
				   "inputs": {"remove.prefix": "tmp_", "remove.suffix": "_in"}, "filters": "amount > 0",
				   "columnsToDrop": "amount", "options": {"keyspace": "grd", "table": "test_items_copy"}},
				  {"className": "com.quarotix.etls.EtlStore", "etl-name": "rejects-off",
				   "inputs": {"is.reject": true, "save.in.Rejects.Table": false}, "filters": "amount > 0",
				   "options": {"keyspace": "grd", "table": "test_staged_rejects"}},
				  {"className": "com.quarotix.etls.EtlStore", "etl-name": "rejects",
				   "inputs": {"is.reject": true}, "filters": "amount < 0",
				   "options": {"keyspace": "grd", "table": "test_staged_rejects"}}]}""");

		Row stored = cql().execute("SELECT * FROM grd.test_items_copy WHERE id = 'J8-1'").one();
		assertEquals("kept", stored.getString("label"), out);
		// amount was dropped before storing, so the column is null.
		assertNull(stored.get("amount", Integer.class));
		// J8-2 failed the amount > 0 filter of the main store.
		assertNull(cql().execute("SELECT * FROM grd.test_items_copy WHERE id = 'J8-2'").one());
		List<Row> rejects = cql().execute("SELECT * FROM grd.test_staged_rejects WHERE id IN ('J8-1', 'J8-2')").all();
		// A single reject row, J8-2, shows that rejects-off wrote nothing.
		assertEquals(1, rejects.size(), out);
		assertEquals("J8-2", rejects.get(0).getString("id"));
		// The disabled store is expected to log this message.
		assertTrue(out.contains("the record in the table is disabled"), out);
	}
}
