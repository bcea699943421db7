/*
 * Holds the shared names and literal values for the estimated-reading job: Cassandra table and
 * column names, the Spark data source, status codes, join column prefixes and a sample JSON
 * configuration. EstimatedRlvGenerator and the launcher import these statically, so changing a
 * value here changes which table, column or status they read and write.
 */
package com.quarotix.premediation.estimated.rlv;

public class EstimatedRlvConstants {

	public static final String ESTIMATRICE_URL = "http://estimatrice.example/opencell/inbound/grd/Estimatrice";
	
	/**
	 * Join type passed to Dataset.join; an inner join drops calendar entries that have no matching
	 * billed reading or no meter point row.
	 */
	public static final String INNER_JOIN = "inner";
	
	/**
	 * Data source name of the Spark Cassandra connector, used for every read and for the final
	 * append.
	 */
	public static final String SPARK_SQL_FORMAT = "org.apache.spark.sql.cassandra";
	
	public static final String CAL_RLV_TABLE = "calendrier_releve_facturation";
	
	public static final String RELEVE_GAZ_TABLE = "releve_gaz";
	
	public static final String PDLA_GAZ_TABLE = "pdla_gaz";
	
	public static final String PDLA_ID_COL = "pdla_id";
	
	public static final String RLV_STATUT_COL = "rlv_statut";
	
	public static final String DATE_THEORIC_RLV_COL = "date_theoric_rlv";
	
	public static final String CONSUMPTION_PERIOD_END_DATE_COL = "consumption_period_end_date";
	
	public static final String CONSUMPTION_PERIOD_END_INDEX_COL = "consumption_period_end_index";
	
	public static final String CONSUMPTION_PERIOD_START_INDEX_COL = "consumption_period_start_index";
	
	public static final String CONSUMPTION_PERIOD_CONSUMED_VOLUME_COL = "consumption_period_consumed_volume";
	
	public static final String CONSUMPTION_PERIOD_CONSUMED_ENERGY_COL = "consumption_period_consumed_energy";
	
	public static final String CONSUMPTION_PERIOD_START_DATE_COL = "consumption_period_start_date";
	
	public static final String RLV_TYPE_COL = "rlv_type";
	
	public static final String RLV_DATE_COL = "rlv_date";
	
	public static final String CREATED_COL = "created";
	
	/**
	 * Temporary boolean column added before the map step; only rows where populateRow set it true
	 * pass the filter, and it is dropped before the write.
	 */
	public static final String TO_SAVE_COL = "toSave";
	
	public static final String CAR_COL = "car";
	
	public static final String FACTURE_STATUS = "FACTURE";
	
	/**
	 * Ends with an opening quote: filterRlvToEstimate appends a yyyy-MM-dd date and the closing
	 * quote to form a Spark SQL filter string.
	 */
	public static final String ESTIMATED_RLV_FILTER = "a_estimer = 'O' and date_theoric_rlv = '";
	
	public static final String ESTIMATED = "E";
	
	/**
	 * NON and OUI are the values read from the calendar's facturable column; N maps to
	 * NON_FACTURABLE and O maps to A_FACTURER.
	 */
	public static final String NON = "N";
	
	public static final String OUI = "O";
	
	public static final String A_FACTURER = "A_FACTURER";
	
	public static final String NON_FACTURABLE = "NON_FACTURABLE";
	
	public static final String FACTURABLE = "facturable";
	
	/**
	 * Every calendar column gets right1_ and every pdla_gaz column gets right2_, so joined names
	 * never clash with releve_gaz columns and can be dropped by prefix.
	 */
	public static final String rightPrefix1 = "right1_";
	
	public static final String rightPrefix2 = "right2_";
	
	/**
	 * Sample configuration with keys the launcher reads; it has no rlv.date or credential keys,
	 * which fall back to defaults.
	 */
	public static final String DEFAULT_CONFIG = "{\n" + 
			"  \"app.name\": \"Opencell Pre Mediation Soft\",\n" + 
			"  \"code\": \"RLV_GENERATOR\",\n" + 
			"  \"tenant\": \"grd\",\n" + 
			"  \"spark.master\": \"local\",\n" + 
			"  \"cassandra.server\": \"localhost\",\n" + 
			"  \"estimatrice.url\": \"http://estimatrice.example/opencell/inbound/grd/Estimatrice\",\n" + 
			"  \"cassandra.port\": \"9042\"\n" + 
			"}";
	
	/**
	 * Content type header for the POST to the estimation endpoint; unlike the other members it is
	 * not final.
	 */
	public static String APPLICATION_TYPE = "application/json";
	
	public static final String OC_DEFAULT_USERNAME = "opencell.admin";
	
	public static final String OC_DEFAULT_PASSWORD = "opencell.password";
}
