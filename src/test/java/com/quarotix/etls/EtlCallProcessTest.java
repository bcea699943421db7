/*
 * Integration tests for the jBPM process steps. Before any test runs, the files under
 * src/test/kjar are zipped into a jar in a temporary folder, and the KieRepository stub serves
 * that jar over HTTP behind a user and a password. Each test writes a flow_types_config row, runs
 * Main in TREATMENT mode in its own JVM against the jar URL, and checks Cassandra tables or the
 * printed output, which also serves as the assertion message. The last test builds the step
 * objects directly.
 */
package com.quarotix.etls;

import static com.quarotix.Programs.cql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.driver.core.Row;
import com.quarotix.Programs;
import com.quarotix.premediation.entry.Main;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jBPM process steps, with the kjar built from src/test/kjar and served by the KIE
 * repository stand-in.
 */
class EtlCallProcessTest {

	/**
	 * Holds the processes started by Programs.stub so that stop can end them after all tests.
	 */
	static List<Process> repository = new ArrayList<>();
	/**
	 * serveTheKjar sets the jar URL on the stub once, and treat reads it.
	 */
	static String url;

	@BeforeAll
	static void serveTheKjar() throws Exception {
		// Creates test_items and test_items_copy, which the chain's load and store steps use.
		EtlLoadStoreTest.tables();
		// event is the only primary key column, so each event has at most one message and a rerun
		// overwrites it.
		cql().execute("CREATE TABLE IF NOT EXISTS grd.test_objects (event text PRIMARY KEY, type text, quantity bigint, status text)");
		Path folder = Files.createTempDirectory("kjars");
		Path sources = Paths.get("src/test/kjar");
		// Entry names are paths relative to src/test/kjar, so the files sit at the jar root in the
		// same layout. Windows separators become '/', as ZIP entry names require.
		try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(folder.resolve("premediation-kjar-1.0.jar")));
				Stream<Path> files = Files.walk(sources)) {
			// The cast lets a for loop iterate the stream, and the try-with-resources block closes
			// both the walk and the jar.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				jar.putNextEntry(new ZipEntry(sources.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, jar);
			}
		}
		// Starts the stub with the jar folder and the user and password it checks. Programs.stub
		// waits until the port accepts connections, trying 100 times with 200 ms between tries, so
		// about 20 seconds at most.
		int port = Programs.stub(repository, "kie-repository/KieRepository.java", folder.toString(), "kie", "secret");
		url = "http://127.0.0.1:" + port + "/kjar/premediation-kjar-1.0.jar";
	}

	@AfterAll
	static void stop() {
		// destroy asks each stub JVM to end so that none outlives the test run.
		repository.forEach(Process::destroy);
	}

	/**
	 * Writes the flow with for_test true and runs Main with the KIE repository URL and
	 * credentials. The password parameter lets a test send a wrong password, and the return value
	 * is everything Main printed.
	 */
	static String treat(String code, String password, String process) throws Exception {
		cql().execute("INSERT INTO grd.flow_types_config (code, process, for_test) VALUES (?, ?, true)", code, process);
		return Programs.run(Main.class, Programs.config(Map.of("code", code, "tenant", "grd", "mode", "TREATMENT",
				"wildfly.kie.repo.url", url, "wildfly.kie.user", "kie", "wildfly.kie.pass", password)));
	}

	/**
	 * Builds load, then the given steps, then an EtlStore. The step text is pasted into nexts as
	 * JSON objects, and store adds the store's own keys, such as its options.
	 */
	static String chain(String prefix, String step, String store) {
		return EtlStepsTest.load(prefix, step + ", {\"className\": \"com.quarotix.etls.EtlStore\", \"etl-name\": \"store\", \"inputs\": {},"
				+ store + "}");
	}

	@Test
	void callProcessDsReplacesTheDataset() throws Exception {
		// The item id matches the J14A prefix that the chain's load filters on.
		EtlStepsTest.item("J14A-1", "x", 1);

		String out = treat("J14DS", "secret", chain("J14A", """
				{"className": "com.quarotix.etls.EtlCallProcessDs", "etl-name": "call", "processId": "premediation.checkDataset",
				 "inputs": {"mark": "CHECKED"}}""", "\"options\": {\"keyspace\": \"grd\", \"table\": \"test_items_copy\"}"));

		// The copy's status must be CHECKED, the mark input passed to the process.
		assertEquals("CHECKED", cql().execute("SELECT status FROM grd.test_items_copy WHERE id = 'J14A-1'").one().getString(0), out);
	}

	@Test
	void callProcessRowAndRowsMapEachRow() throws Exception {
		EtlStepsTest.item("J14B-1", "x", 1);

		// The row step and the rows step run in order, and the rows process is expected to add a
		// -bis row next to each input row.
		String out = treat("J14ROWS", "secret", chain("J14B", """
				{"className": "com.quarotix.etls.EtlCallProcessRow", "etl-name": "row", "processId": "premediation.labelRow", "inputs": {}},
				{"className": "com.quarotix.etls.EtlCallProcessRows", "etl-name": "rows", "processId": "premediation.splitRow", "inputs": {}}""",
				"\"options\": {\"keyspace\": \"grd\", \"table\": \"test_items_copy\"}"));

		// Both the original row and its -bis copy must carry the label P:x, built from the item
		// label x.
		for (String id : new String[] { "J14B-1", "J14B-1-bis" }) {
			Row row = cql().execute("SELECT label FROM grd.test_items_copy WHERE id = ?", id).one();
			assertNotNull(row, out);
			assertEquals("P:x", row.getString(0));
		}
	}

	@Test
	void transformRowToObjectMakesOneMessagePerRow() throws Exception {
		EtlStepsTest.item("J14C-1", "x", 7);

		// columnsToDrop removes the listed columns before the store, so that what reaches
		// test_objects fits its event, type, quantity and status columns.
		String out = treat("J14MSG", "secret", chain("J14C", """
				{"className": "com.quarotix.etls.EtlTransformRowToObject", "etl-name": "to-message",
				 "processId": "premediation.toMessage", "inputs": {}}""",
				"\"columnsToDrop\": \"access_id,bigintparams,created,dateparams,decimalparams,id,params,partitionkey2,updated\","
						+ "\"options\": {\"keyspace\": \"grd\", \"table\": \"test_objects\"}"));

		// The message is expected to use the item id J14C-1 as its event, to have type READING and
		// to carry amount 7 as quantity.
		Row message = cql().execute("SELECT * FROM grd.test_objects WHERE event = 'J14C-1'").one();
		assertNotNull(message, out);
		assertEquals("READING", message.getString("type"));
		assertEquals(7L, message.getLong("quantity"));
	}

	@Test
	void emptyDatasetStartsTheProcessOnlyWhenAsked() throws Exception {
		// The chain has no load step, so it starts from an empty dataset. The first step, with no
		// ignore.empty.dataset flag, must not start its process, the chained step with the flag
		// set to true must start it, and the run must still reach JOB END.
		String out = treat("J14EMPTY", "secret", """
				{"className": "com.quarotix.etls.EtlCallProcessDs", "etl-name": "skipped", "method": "chain",
				 "processId": "premediation.checkDataset", "inputs": {"mark": "first"},
				 "nexts": [{"className": "com.quarotix.etls.EtlCallProcessDs", "etl-name": "forced",
				   "processId": "premediation.checkDataset", "inputs": {"mark": "second", "ignore.empty.dataset": true}}]}""");

		assertTrue(out.contains("process checkDataset: second"), out);
		assertFalse(out.contains("process checkDataset: first"), out);
		assertTrue(out.contains("JOB END"), out);
	}

	@Test
	void wrongCredentialsAreRefused() throws Exception {
		// The chain is the same, but the password is wrong, so the stub refuses the kjar download.
		String out = treat("J14AUTH", "wrong", chain("J14D", """
				{"className": "com.quarotix.etls.EtlCallProcessRow", "etl-name": "row", "processId": "premediation.labelRow", "inputs": {}}""",
				"\"options\": {\"keyspace\": \"grd\", \"table\": \"test_items_copy\"}"));

		// The output must show the container error together with the HTTP 401 status.
		assertTrue(out.contains("impossible to create kie container"), out);
		assertTrue(out.contains("401"), out);
	}

	@Test
	void missingProcessIdIsRejected() {
		// Each of the four process steps, built with an empty parameter map, must throw this exact
		// message, spaces included, from process.
		for (Etl step : List.of(new EtlCallProcessDs("a", new HashMap<>()), new EtlCallProcessRow("b", new HashMap<>()),
				new EtlCallProcessRows("c", new HashMap<>()), new EtlTransformRowToObject("d", new HashMap<>()))) {
			assertEquals(" Process id can not be null or empty ", assertThrows(Exception.class, step::process).getMessage());
		}
	}
}
