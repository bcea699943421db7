/*
 * Defines the string keys under which steps read their settings from inputParams and pass data
 * through outPutParams and the process global, plus a few defaults for export file names and
 * joins. The keys must match the entries placed in the maps, so changing a value changes which map
 * entry every step reads.
 */
package com.quarotix.etls;

public class EtlConstants {

	/**
	 * A private constructor, so the class cannot be instantiated.
	 */
	private EtlConstants(){}

	public static final String TABLE_NAME = "table";
	/**
	 * EtlDelete reads this entry as a List of column names, while EtlExport reads it as a
	 * ';'-separated string.
	 */
	static final String PK_COLUMNS = "pk.columns";
	public static final String KEYSPACE = "keyspace";
	/**
	 * Used both in output params and in the map that the processes receive as a global.
	 */
	public static final String DATASET_KEY = "dataset";
	/**
	 * Holds either one dataset or a map from step name to dataset; callNext checks it before
	 * DATASET_KEY.
	 */
	static final String OUTPUT_KEY = "output";
	static final String REMOVE_PREFIX = "remove.prefix";
	static final String REMOVE_SUFFIX = "remove.suffix";
	static final String COLUMNS_TO_ADD = "columns.to.add";
	static final String DATEFORMAT = "dateformat";
	/**
	 * DateTimeFormatter pattern for the export file name timestamp, running from year down to
	 * seconds, used when DATEFORMAT is absent.
	 */
	static final String DEFAULT_FORMAT = "yyyyMMddHHmmss";
	/**
	 * A relative directory, used when OUTPUT_DIR is absent.
	 */
	static final String DEFAULT_OUTPUT_DIR = "outputfile";

	static final String OUTPUT_DIR = "output.directory";
	/**
	 * Same value as SPARK_KEY, so both refer to the same map entry.
	 */
	static final String SPARK_SESSION = "spark";
	static final String COLUMNS = "columns";
	/**
	 * A boolean flag, read with a default of false.
	 */
	static final String IGNORE_EMPTY_DATASET="ignore.empty.dataset";

	static final String COLUMNS_TO_ADD_LEFT = "columns.to.add.left";
	static final String COLUMNS_TO_ADD_RIGHT = "columns.to.add.right";
	static final String COLUMNS_TO_DROP_LEFT = "columns.to.drop.left";
	static final String COLUMNS_TO_DROP_RIGHT = "columns.to.drop.right";
	static final String COLUMNS_TO_RENAME_LEFT = "columns.to.rename.left";
	static final String COLUMNS_TO_RENAME_RIGHT = "columns.to.rename.right";
	static final String COLUMNS_TO_FORMAT = "columns.to.format";
	static final String SAVE_IN_REJECTS_TABLE = "save.in.Rejects.Table";
	static final String IS_REJECT = "is.reject";
	public static final String ADVANCED_VALIDATION_STATUS = "advancedValidationStatus";
	public static final String BASIC_VALIDATION_STATUS = "basicValidationStatus";
	public static final String HEADERS_ANDFOOTERS = "headersAndfooters";

	public static final String USER = "user";
	public static final String USER_VALUE = "SPARK";
	public static final String SPARK_KEY = "spark";
	public static final String PARAM_CONFIG_KEY = "param_config";
	public static final String TENANT_KEY = "tenant";

	public static final String PROCESSED_FILE = "processed.file";
	public static final String FILE_IS_PRESENT = "file.is.present";
	/**
	 * The name of the global under which the processes receive the input params.
	 */
	static final String REQ_RESP_KEY = "reqResp";
	static final String RIGHT_FILTERS = "right.filters";
	static final String DEFAULT_JOIN_TYPE = "inner";
	static final String DEFAULT_JOIN_PREFIX = "right_";
	static final String JOIN_PREFIX = "join.prefix";
	static final String JOIN_EXPRS = "join.exprs";
	static final String JOIN_TYPE = "join.type";

}
