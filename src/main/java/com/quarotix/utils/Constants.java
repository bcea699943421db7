/*
 * Holds shared string constants: file types, header and footer section names, date patterns,
 * configuration keys for directories, code, tenant, inputs and log level, and the two processing
 * modes.
 */
package com.quarotix.utils;

public class Constants {
	public static final String EMPTY_STRING = "";
	public static final String XML = "xml";
	public static final String CSV = "csv";
	public static final String FOOTERS = "footers";
	public static final String HEADERS = "headers";

	public static final String TWO_POINTS = ":";
	public static final String YYYY_MM_DD_DATE_FORMAT = "yyyyMMdd";
	public static final String DATE_HOUR_FORMAT = "yyyyMMddHHmm";
	public static final String TREATMENT_MODE = "mode";

	public static final String DIRECTORY_OK = "directory.ok";
	public static final String DIRECTORY_KO = "directory.ko";
	public static final String CODE = "code";
	public static final String TENANT = "tenant";
	public static final String INPUTS_DIRECTORY = "inputs.directory";
	public static final String LOGGER_LEVEL = "logger.level";


	public static final String UNDERSCORE = "_";



	/**
	 * Mode values are plain strings, so any comparison with them is an exact, case-sensitive
	 * string match.
	 */
	public static class Mode {
		public static final String LOADING = "LOADING";
		public static final String TREATMENT = "TREATMENT";
	}



}
