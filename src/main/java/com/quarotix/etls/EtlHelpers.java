/*
 * Builds a tree of ETL step objects from a nested configuration map, usually parsed from JSON.
 * createClassAndInitFromJson loads the class named under "className" through createClassByName and
 * constructs it with a name and its "inputs" map. It then calls a public setter by reflection for
 * each optional key that is present, and builds the "nexts" children recursively before handing
 * them to setNext. Any method named under "method" runs last, so it sees the finished
 * configuration. Any missing required key, missing class or missing public method aborts the whole
 * build with an exception.
 */
package com.quarotix.etls;

import com.google.common.collect.Maps;
import com.quarotix.utils.LoggingHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.spark.sql.Dataset;

public class EtlHelpers {
	/**
	 * Configuration keys; each optional one that is present in the map triggers the public setter
	 * of the same meaning on the created instance.
	 */
	private static final String INPUTS_KEY = "inputs";
	private static final String ADDITIONAL_PARAMS_KEY = "additionalParams";
	private static final String OPTIONS_KEY = "options";
	private static final String PROCESS_ID = "processId";
	private static final String FILTERS = "filters";
	private static final String COLUMNS_TO_DROP = "columnsToDrop";
	private static final String COLUMNS_TO_ADD = "columnsToAdd";
	private static final String SCRIPT = "script";
	private static final String NEXTS = "nexts";
	private static final String METHOD = "method";
	private static final String CLASS_NAME = "className";

	private EtlHelpers() {
	}

	private static Logger log = LogManager.getRootLogger();

	/**
	 * Requires "className" and "inputs" plus a public (String, Map) constructor; the instance name
	 * comes from "etl-name" and defaults to an empty string.
	 */
	public static Object createClassAndInitFromJson(Map<String, Object> map, Map<String, Object> additionalParams)
			throws Exception {
		Class<?> aClass = createClassByName(map);
		Constructor constructeur = aClass.getConstructor(String.class, Map.class);

		log.debug(LoggingHelper.APP_MARKER, "Adding additionalParams to the inputs");

		if (!map.containsKey(INPUTS_KEY)) {
			log.error("key 'inputs' not found ");
			throw new Exception("key 'inputs' not found");
		}

		// The cast does not copy, so the putAll below writes additionalParams into the
		// configuration's own inputs map.
		Map<String, Object> inputs = (Map<String, Object>) map.getOrDefault(INPUTS_KEY, Maps.newHashMap());

		// Only a real Boolean true merges the extra parameters: a value of "true" as a String
		// fails Boolean.TRUE.equals and is ignored.
		if (map.containsKey(ADDITIONAL_PARAMS_KEY)
				&& Boolean.TRUE.equals(map.getOrDefault(ADDITIONAL_PARAMS_KEY, false))) {
			inputs.putAll(additionalParams);
		}

		Object o = constructeur.newInstance(map.getOrDefault("etl-name", ""), inputs);
		if (map.containsKey(OPTIONS_KEY)) {
			aClass.getMethod("setOptions", Map.class).invoke(o, map.getOrDefault(OPTIONS_KEY, Maps.newHashMap()));
		}
		if (map.containsKey("dataset")) {
			aClass.getMethod("setDatasetSource", Dataset.class).invoke(o, map.getOrDefault("dataset", null));
		}
		if (map.containsKey(PROCESS_ID)) {
			aClass.getMethod("setProcessId", String.class).invoke(o, map.getOrDefault(PROCESS_ID, ""));
		}

		if (map.containsKey(FILTERS)) {
			aClass.getMethod("setFilters", String.class).invoke(o, map.getOrDefault(FILTERS, ""));
		}
		if (map.containsKey(COLUMNS_TO_DROP)) {
			aClass.getMethod("setColumnsToDrop", String.class).invoke(o, map.getOrDefault(COLUMNS_TO_DROP, ""));
		}
		if (map.containsKey(COLUMNS_TO_ADD)) {
			aClass.getMethod("setColumnsToAdd", Map.class).invoke(o, map.getOrDefault(COLUMNS_TO_ADD, ""));
		}

		if (map.containsKey(SCRIPT)) {
			aClass.getMethod("setScript", String.class).invoke(o, map.getOrDefault(SCRIPT, ""));
		}

		if (map.containsKey(NEXTS)) {

			// Children are built depth first with the same additionalParams, and a child without
			// className or inputs throws and stops the parent's build too.
			List<Object> listEtls = new LinkedList<>();
			List<Map<String, Object>> nexts = (List<Map<String, Object>>) map.get(NEXTS);
			for (Map<String, Object> next : nexts)
				listEtls.add(createClassAndInitFromJson(next, additionalParams));

			aClass.getMethod("setNext", List.class).invoke(o, listEtls);
			log.debug(LoggingHelper.APP_MARKER, "next etls added");
		}
		// getMethod with no parameter types finds only a public no-argument method, and it runs
		// after all setters and children are in place.
		if (map.containsKey(METHOD)) {
			// invoke the named no-arg method on the created instance
			Method method = aClass.getMethod((String) map.getOrDefault(METHOD, ""));
			method.invoke(o);
		}
		return o;
	}

	private static Class<?> createClassByName(Map<String, Object> map) throws Exception {
		if (!map.containsKey(CLASS_NAME)) {
			log.error(LoggingHelper.APP_MARKER, "key className not found ");
			throw new Exception("key className not found");
		}
		String className = (String) map.getOrDefault(CLASS_NAME, "");
		// Class.forName needs a fully qualified name; an unknown class raises
		// ClassNotFoundException to the caller.
		Class<?> aClass = Class.forName(className);
		log.debug(LoggingHelper.APP_MARKER, String.format("the class %s is created", className));
		return aClass;
	}

}
