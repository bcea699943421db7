/*
 * Checks the parameter validation of EtlJoin without running Main. Each case builds the step with
 * a parameter map, gives it a one-row dataset from the Spark session, and expects process to throw
 * a specific message.
 */
package com.quarotix.etls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quarotix.premediation.helpers.SparkHelper;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** EtlJoin's join expressions: required keys and the left|op|right triples. */
class EtlJoinRulesTest {

	static String failure(Map<String, Object> params) {
		// The constructor gets a HashMap copy because the Map.of maps that callers pass are
		// immutable.
		EtlJoin join = new EtlJoin("join", new HashMap<>(params));
		join.setDatasetSource(SparkHelper.getSparkDatabaseSession().sql("select 'J-1' as id"));
		return assertThrows(Exception.class, join::process).getMessage();
	}

	@Test
	void missingKeysAndBadTriplesAreRejected() {
		// Makes sure test_messages exists for the case that names it.
		EtlLoadStoreTest.tables();
		assertEquals(" the join Exprs cannot be null", failure(Map.of("table", "test_messages")));
		assertEquals(" the left dataset must not be null", failure(Map.of("join.exprs", "id|=|id")));
		// Four pipe-separated parts instead of three are rejected, and the message quotes the
		// whole join.exprs input.
		assertEquals("invalid input join.exprs : id|=|id|x",
				failure(Map.of("keyspace", "grd", "table", "test_messages", "join.exprs", "id|=|id|x")));
	}
}
