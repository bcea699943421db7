/*
 * Answers string and boolean setting lookups with defaults. On the first lookup, it reads the
 * classpath resource /poc.properties if init has not already supplied the settings as a map.
 * Because loading only happens while properties is null, whichever source fills it first stays in
 * use.
 */
package com.quarotix.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

public abstract class PropertiesHelper {


	public static final String APP_NAME = "app.name";
	private static final String POC_PROPERTIES_FILE_NAME = "/poc.properties";
	public static final String SERVER_HOST_PROPERTY = "server";
	public static final String SERVER_PORT_PROPERTY = "port";
	public static final String FTP_USER_PROPERTY = "user";
	public static final String FTP_PASSWORD_PROPERTY = "password";
	public static final String WILDFLY_KIE_USER = "wildfly.kie.user";
	public static final String WILDFLY_KIE_PASS = "wildfly.kie.pass";
	public static final String KIE_SERVER_URL = "wildfly.kie.repo.url";
	public static final String STREAMS_DIRECTORY = "destination.unzip";
	public static final String SPARK_MASTER = "spark.master";
	public static final String CASSANDRA_DATABASE_HOST ="cassandra.server";
	public static final String CASSANDRA_DATABASE_PORT ="cassandra.port";

	static Properties properties;


	public static String getPropertyValue(String propertyKey) {
		if(properties == null) {

			loadProperties();

		}
		// A missing key yields the empty string rather than null.
		return properties.getProperty(propertyKey, Constants.EMPTY_STRING);
	}

	public static boolean getBooleanPropertyValue(String propertyKey) {
		if(properties == null) {
			loadProperties();
		}
		// Boolean.valueOf is true only for "true" in any case, so a missing key or any other text
		// gives false.
		return Boolean.valueOf(properties.getProperty(propertyKey, "false"));
	}


	private static void loadProperties() {
		try (InputStream input = PropertiesHelper.class.getResourceAsStream(POC_PROPERTIES_FILE_NAME)) {
			// If load throws an IOException, the stack trace is printed and this possibly partly
			// filled object stays in place, so loading is not retried.
			properties = new Properties();
			properties.load(input);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Replaces any loaded settings and keeps the file from being read later.
	 * Properties.getProperty ignores non-String values, so such entries return the lookup default.
	 */
	public static void init(Map<String, Object> additionalParams) {
		properties = new Properties();
		properties.putAll(additionalParams);
	}

}
