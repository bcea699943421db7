/*
 * Integration tests for the delete, export, join, union and script steps. Each test seeds rows
 * with item or message and builds a process JSON, mostly with load, which loads test_items
 * filtered by an id prefix and chains the given steps. The test runs the flow through
 * EtlLoadStoreTest.treat and checks tables or files. Each test has its own J-number prefix and
 * flow code, so rows left by other tests or earlier runs do not match its filters.
 */
package com.quarotix.etls;

import static com.quarotix.Programs.cql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.driver.core.Row;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The delete, export, join, union and script steps in TREATMENT flows. */
class EtlStepsTest {

	@BeforeAll
	static void tables() {
		// Creates the same shared tables as the load and store tests.
		EtlLoadStoreTest.tables();
	}

	static void item(String id, String label, int amount) {
		// Every seeded item gets status NEW.
		cql().execute("INSERT INTO grd.test_items (id, label, amount, status) VALUES (?, ?, ?, 'NEW')", id, label, amount);
	}

	static void message(String id, String label, String status) {
		// Every message gets the same fixed created date, and the export test checks how that date
		// is formatted.
		cql().execute("INSERT INTO grd.test_messages (id, label, created, status) VALUES (?, ?, '2026-01-10', ?)", id, label, status);
	}

	/**
	 * For example, prefix J9 gives the filter id like 'J9-%'. nexts is pasted in as it stands, so
	 * it must be comma-separated JSON objects.
	 */
	static String load(String prefix, String nexts) {
		return "{\"className\": \"com.quarotix.etls.EtlLoad\", \"etl-name\": \"load\", \"method\": \"chain\","
				+ " \"inputs\": {\"keyspace\": \"grd\", \"table\": \"test_items\"}, \"filters\": \"id like '" + prefix
				+ "-%'\", \"nexts\": [" + nexts + "]}";
	}

	@Test
	void deleteRemovesTheDatasetRowsByKey() throws Exception {
		// The negative amount is what the delete filter selects.
		item("J9-1", "gone", -1);
		item("J9-2", "kept", 1);

		// The delete step keeps rows with amount < 0 and removes them from test_items by the id
		// key.
		String out = EtlLoadStoreTest.treat("J9DELETE", load("J9", """
				{"className": "com.quarotix.etls.EtlDelete", "etl-name": "delete", "filters": "amount < 0",
				 "inputs": {"keyspace": "grd", "table": "test_items", "pk.columns": ["id"]}}"""));

		assertNull(cql().execute("SELECT * FROM grd.test_items WHERE id = 'J9-1'").one(), out);
		assertNotNull(cql().execute("SELECT * FROM grd.test_items WHERE id = 'J9-2'").one(), out);

		// The second case uses test_events, whose key has two parts, so pk.columns lists both id
		// and at.
		cql().execute("INSERT INTO grd.test_events (id, at) VALUES ('J9-3', '2026-01-15 08:00:00+0000')");
		String events = EtlLoadStoreTest.treat("J9DELETEAT", """
				{"className": "com.quarotix.etls.EtlLoad", "etl-name": "load", "method": "chain",
				 "inputs": {"keyspace": "grd", "table": "test_events"}, "filters": "id = 'J9-3'",
				 "nexts": [{"className": "com.quarotix.etls.EtlDelete", "etl-name": "delete",
				   "inputs": {"keyspace": "grd", "table": "test_events", "pk.columns": ["id", "at"]}}]}""");
		// The row is gone only if both key parts matched.
		assertNull(cql().execute("SELECT * FROM grd.test_events WHERE id = 'J9-3'").one(), events);
	}

	@Test
	void exportWritesOneCleanCsvAndMarksTheRowsExported(@TempDir Path dir) throws Exception {
		// J10-2 has an empty label, and J10-3 has status DONE, so the filter leaves it out.
		message("J10-1", "hello", "NEW");
		message("J10-2", "", "NEW");
		message("J10-3", "old", "DONE");

		// The export step loads the table itself. The DIR placeholder becomes JUnit's temporary
		// folder, and the step writes no header, uses a ';' delimiter, exports three columns,
		// formats created as dd/MM/yyyy and uses id to mark rows.
		String out = EtlLoadStoreTest.treat("J10EXPORT", """
				{"className": "com.quarotix.etls.EtlExport", "etl-name": "export", "method": "chain", "additionalParams": true,
				 "filters": "id like 'J10-%' and status = 'NEW'", "options": {"header": "false", "delimiter": ";"},
				 "inputs": {"keyspace": "grd", "table": "test_messages", "columns": "id,label,created", "filename": "messages",
				   "output.directory": "DIR", "pk.columns": "id", "columns.to.format": {"dd/MM/yyyy": ["created"]}}}"""
				.replace("DIR", dir.toString()));

		File[] files = dir.toFile().listFiles();
		// Exactly one file means the export is written as a single CSV.
		assertEquals(1, files.length, out);
		// The name is the filename, an underscore, 14 digits and .csv.
		assertTrue(files[0].getName().matches("messages_\\d{14}\\.csv"), files[0].getName());
		// The lines are sorted because row order is not fixed. The empty label comes out as
		// nothing between two delimiters, with no quotes.
		assertEquals(List.of("J10-1;hello;10/01/2026", "J10-2;;10/01/2026"),
				Files.readAllLines(files[0].toPath()).stream().sorted().collect(Collectors.toList()));
		// Exported rows get status EXPORTED.
		assertEquals("EXPORTED", cql().execute("SELECT status FROM grd.test_messages WHERE id = 'J10-2'").one().getString(0));
		// J10-3 was left out by the filter and keeps DONE.
		assertEquals("DONE", cql().execute("SELECT status FROM grd.test_messages WHERE id = 'J10-3'").one().getString(0));
	}

	@Test
	void joinAddsThePrefixedRightColumns() throws Exception {
		// The message for J11-1 is NEW and the one for J11-2 is DONE.
		item("J11-1", "left one", 1);
		item("J11-2", "left two", 2);
		message("J11-1", "right one", "NEW");
		message("J11-2", "right two", "DONE");

		// The step is a left join on id with the right-hand columns prefixed m_. right.filters
		// uses the prefixed name m_status, so only NEW messages match. The constant columns are
		// origin on the left and side on the right, which becomes m_side, and the store drops the
		// columns that test_joined lacks.
		String out = EtlLoadStoreTest.treat("J11JOIN", load("J11", """
				{"className": "com.quarotix.etls.EtlJoin", "etl-name": "join",
				 "inputs": {"keyspace": "grd", "table": "test_messages", "join.exprs": "id|=|id", "join.prefix": "m_",
				   "join.type": "left", "right.filters": "m_status = 'NEW'",
				   "columns.to.add.left": {"origin": {"value": "items"}}, "columns.to.add.right": {"side": {"value": "R"}}}},
				{"className": "com.quarotix.etls.EtlStore", "etl-name": "store", "inputs": {},
				 "columnsToDrop": "amount,status,m_id,m_created,m_status",
				 "options": {"keyspace": "grd", "table": "test_joined"}}"""));

		// J11-1 matched its NEW message, so it has both the prefixed right-hand values and the
		// left-hand constant.
		Row one = cql().execute("SELECT * FROM grd.test_joined WHERE id = 'J11-1'").one();
		assertEquals("right one", one.getString("m_label"), out);
		assertEquals("R", one.getString("m_side"));
		assertEquals("items", one.getString("origin"));
		// The DONE message of J11-2 was filtered out, so the left row is kept with a null m_label.
		Row two = cql().execute("SELECT * FROM grd.test_joined WHERE id = 'J11-2'").one();
		assertEquals("left two", two.getString("label"));
		assertNull(two.getString("m_label"));
	}

	@Test
	void unionAppendsTheEnrichedRightTable() throws Exception {
		// One row is seeded on each side of the union.
		item("J12-1", "from items", 1);
		message("J12-2", "from messages", "NEW");

		// The left side gets note L and loses amount and status. The right side gets remark R,
		// renamed to note, and loses created and status, so both sides have id, label and note.
		// The step filter keeps J12 ids.
		String out = EtlLoadStoreTest.treat("J12UNION", load("J12", """
				{"className": "com.quarotix.etls.EtlUnion", "etl-name": "union", "filters": "id like 'J12-%'",
				 "inputs": {"keyspace": "grd", "table": "test_messages",
				   "columns.to.add.left": {"note": {"value": "L"}}, "columns.to.drop.left": "amount,status",
				   "columns.to.add.right": {"remark": {"value": "R"}}, "columns.to.drop.right": "created,status",
				   "columns.to.rename.right": {"remark": "note"}}},
				{"className": "com.quarotix.etls.EtlStore", "etl-name": "store", "inputs": {},
				 "options": {"keyspace": "grd", "table": "test_union"}}"""));

		assertEquals("L", cql().execute("SELECT note FROM grd.test_union WHERE id = 'J12-1'").one().getString(0), out);
		Row right = cql().execute("SELECT * FROM grd.test_union WHERE id = 'J12-2'").one();
		assertEquals("from messages", right.getString("label"));
		assertEquals("R", right.getString("note"));
	}

	@Test
	void scriptsTransformTheDatasetEachRowAndRowsToMany() throws Exception {
		// A single row with label x is enough to see each script's effect.
		item("J13-1", "x", 1);

		// script-ds sets status from the mark input, and its output map passes on the dataset plus
		// parameters that disable store-off. script-row appends the suffix to label. script-rows
		// emits each row and a -copy row. In the JSON, \n separates the script lines.
		String out = EtlLoadStoreTest.treat("J13SCRIPT", load("J13", """
				{"className": "com.quarotix.etls.EtlScriptDS", "etl-name": "script-ds", "inputs": {"mark": "ds"},
				 "script": "import static org.apache.spark.sql.functions.lit\\ndataset = dataset.withColumn('status', lit(mark))\\noutput = [dataset: dataset, 'store-off': ['is.reject': true, 'save.in.Rejects.Table': false]]"},
				{"className": "com.quarotix.etls.EtlScriptRow", "etl-name": "script-row", "inputs": {"suffix": "-row"},
				 "script": "row = com.quarotix.premediation.helpers.RowHelper.set(row, 'label', row.getAs('label') + suffix)"},
				{"className": "com.quarotix.etls.EtlScriptRows", "etl-name": "script-rows", "inputs": {},
				 "script": "rows.add(row)\\nrows.add(com.quarotix.premediation.helpers.RowHelper.set(row, 'id', row.getAs('id') + '-copy'))"},
				{"className": "com.quarotix.etls.EtlStore", "etl-name": "store", "inputs": {},
				 "options": {"keyspace": "grd", "table": "test_items_copy"}},
				{"className": "com.quarotix.etls.EtlStore", "etl-name": "store-off", "inputs": {},
				 "options": {"keyspace": "grd", "table": "test_union"}}"""));

		// Both rows must show label x-row and status ds, so each script ran, in order, on the
		// original row and on the copy.
		for (String id : new String[] { "J13-1", "J13-1-copy" }) {
			Row row = cql().execute("SELECT * FROM grd.test_items_copy WHERE id = ?", id).one();
			assertNotNull(row, out);
			assertEquals("x-row", row.getString("label"));
			assertEquals("ds", row.getString("status"));
		}
		// store-off was disabled by the parameters in the script's output, and the disabled store
		// is expected to log this message.
		assertTrue(out.contains("the record in the table is disabled"), out);
		// The output must contain no exception text at all.
		assertFalse(out.contains("Exception"), out);
	}
}
