/*
 * Loads flow-type parameters from a Cassandra config table into nested maps and keeps them in one
 * lazily created instance. init queries the rows for one flow type and groups them by family.
 * Within a family, each row is keyed by its params values, uppercased, sorted and joined with "|",
 * and that key maps to the row's p_values map. The first getInstance call fixes the instance, and
 * later calls ignore their arguments.
 */
package com.quarotix.utils;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.google.common.collect.Ordering;
import com.quarotix.premediation.model.FlowTypeConfig;
import com.quarotix.premediation.persistance.CassandraConnection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.drools.core.util.StringUtils;

public class ParamBean implements Serializable {

	public static final String QUERY = "SELECT family, params, type_flux, p_values FROM grd.config_table WHERE type_flux = ";
	private static final long serialVersionUID = 7480079226531303530L;
	private static final Logger log = LogManager.getRootLogger();

	// ***************************************************
	// FIELDS
	// **************************************************
	private static String typeFlux = Constants.EMPTY_STRING;
	/**
	 * Nested by family, then by the joined params key, then by the p_values entries.
	 */
	private Map<String, Map<String, Map<String, String>>> properties = new HashMap<String, Map<String, Map<String, String>>>();
	private static ParamBean instance = null;


	private ParamBean(String typeFlux) {

		init(typeFlux);

	}

	private ParamBean(String typeFlux, String parentFlux) {

		// The parent loads first, so a child row with the same family and key replaces the
		// parent's values.
		init(parentFlux);
		init(typeFlux);

	}
	/**
	 * Loads nothing, so properties stays empty.
	 */
	private ParamBean() {
		ParamBean.typeFlux = Constants.EMPTY_STRING;
	}

	private void init(String typeFlux) {
		ResultSet rs = null;
		// An empty flow type skips the query, leaving properties unchanged.
		if (!StringUtils.isEmpty(typeFlux)) {

			// the flow type is passed as a bound value
			rs = CassandraConnection.getInstance().getSession().execute(QUERY + "?", typeFlux);
			String param = null;
			String family = Constants.EMPTY_STRING;

			Collection<String> params = null;

			for (Row row : rs.all()) {

				if (!family.equals(row.getString("family")))
					family = row.getString("family");

				if (!this.properties.containsKey(family))
					this.properties.put(family, new HashMap<>());

				params = row.getMap("params", String.class, String.class).values();
				List<String> listParams = new ArrayList<>();
				// Case and map order are normalised, so params values {"b","a"} and {"A","B"} both
				// give the key "A|B". A later row with the same key overwrites an earlier one.
				params.forEach(str -> listParams.add(str.toUpperCase()));
				Collections.sort(listParams, Ordering.usingToString());
				param = String.join("|", listParams);

				this.properties.get(family).put(param, row.getMap("p_values", String.class, String.class));

			}

		}

	}


	public static ParamBean getInstance(String typeFlux) {

		// Once an instance exists, a different typeFlux has no effect.
		if (instance == null)
			instance = new ParamBean(typeFlux);
		return instance;
	}

	public static ParamBean getInstance(FlowTypeConfig typeFlux) {
		if (instance == null) {

			String code = typeFlux.getCode();
			String parent = typeFlux.getParent();
			log.info(LoggingHelper.APP_MARKER, "Loading params form the config table for " + code + " + parent :" + parent);

			instance = new ParamBean(code, parent);
		}

		return instance;
	}
	public static ParamBean getInstance() {


		if (instance == null)
			instance = new ParamBean();


		return instance;
	}

	/**
	 * Returns the live map held by the instance, so changes made by a caller are seen by every
	 * other caller.
	 */
	public Map<String, Map<String, Map<String, String>>> getProperties() {
		return properties;
	}

}
