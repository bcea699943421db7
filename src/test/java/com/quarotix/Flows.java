/*
 * These test helpers insert configuration rows into the grd keyspace through the shared test
 * session: csv and xml flow_types_config rows, config_table parameters and file_processing_status
 * rows. schema builds the Spark struct JSON that those flow rows carry.
 */
package com.quarotix;

import static com.quarotix.Programs.cql;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Flow configs and config_table rows of the tests, written as a user writes them. */
public final class Flows {

	private Flows() {
	}

	/** A schema_struct of "name:type" fields. */
	public static String schema(String... fields) {
		// Each field is split on ':', so "id:string" becomes
		// {"name":"id","type":"string","nullable":true,"metadata":{}}. An entry with no colon
		// makes f[1] throw ArrayIndexOutOfBoundsException.
		return Stream.of(fields).map(f -> f.split(":"))
				.map(f -> "{\"name\":\"" + f[0] + "\",\"type\":\"" + f[1] + "\",\"nullable\":true,\"metadata\":{}}")
				.collect(Collectors.joining(",", "{\"type\":\"struct\",\"fields\":[", "]}"));
	}

	public static void csvFlow(String code, String schema, String process, boolean forTest) {
		// csv flows always get one header line and one footer line.
		cql().execute("INSERT INTO grd.flow_types_config (code, file_type, header_lines, footer_lines, schema_struct,"
				+ " process, for_test) VALUES (?, 'csv', '1', '1', ?, ?, ?)", code, schema, process, forTest);
	}

	public static void xmlFlow(String code, String schema, String rowTag, String xsd, String process) {
		// xml flows always get for_test true and leave the header and footer columns unset.
		cql().execute("INSERT INTO grd.flow_types_config (code, file_type, schema_struct, row_tag, xsd, process, for_test)"
				+ " VALUES (?, 'xml', ?, ?, ?, ?, true)", code, schema, rowTag, xsd, process);
	}

	public static void param(String code, String family, String param, Map<String, String> values) {
		// The params value is a map with the single key "name" that holds the parameter name.
		cql().execute("INSERT INTO grd.config_table (type_flux, family, params, p_values) VALUES (?, ?, ?, ?)", code,
				family, Map.of("name", param), values);
	}

	public static void status(String code) {
		// Sets the code's status to NEW and writes no other column.
		cql().execute("INSERT INTO grd.file_processing_status (code, status) VALUES (?, 'NEW')", code);
	}
}
