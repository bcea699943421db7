package com.quarotix;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program of the project in a JVM of its own, as its users start it, and gives the tests a
 * CQL session on the Cassandra that bin/cassandra.sh started.
 */
public final class Programs {

	private static Session session;

	/** The exit status of the last program that run started. */
	public static int exitStatus;

	private Programs() {
	}

	/** The JSON config that the programs take as first argument, pointed at this machine. */
	public static String config(Map<String, Object> values) throws Exception {
		Map<String, Object> config = new java.util.LinkedHashMap<>(Map.of("spark.master", "local", "app.name",
				"premediation-test", "cassandra.server", "127.0.0.1", "cassandra.port", "9042"));
		config.putAll(values);
		return new ObjectMapper().writeValueAsString(config);
	}

	/** Runs the main class with the arguments and returns what it printed. */
	public static String run(Class<?> main, String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.addAll(Arrays.asList(System.getProperty("java17.opens").trim().split("\\s+")));
		command.addAll(List.of("-Xmx2g", "-cp", System.getProperty("java.class.path"), main.getName()));
		command.addAll(Arrays.asList(args));
		File output = File.createTempFile("run", ".log");
		output.deleteOnExit();
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		boolean ended = process.waitFor(5, TimeUnit.MINUTES);
		process.destroyForcibly();
		String printed = Files.readString(output.toPath(), StandardCharsets.UTF_8);
		if (!ended) {
			throw new AssertionError(main.getSimpleName() + " did not end:\n" + printed);
		}
		exitStatus = process.exitValue();
		return printed;
	}

	/** Starts the stand-in stubs/<source> on a free port with the arguments after it; returns its port. */
	public static int stub(List<Process> started, String source, String... args) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/" + source,
				String.valueOf(port)));
		command.addAll(Arrays.asList(args));
		started.add(new ProcessBuilder(command).inheritIO().start());
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception notYet) {
				Thread.sleep(200);
			}
		}
		return port;
	}

	public static synchronized Session cql() {
		if (session == null) {
			session = Cluster.builder().addContactPoint("127.0.0.1").withPort(9042).withoutJMXReporting().build()
					.connect();
		}
		return session;
	}
}
