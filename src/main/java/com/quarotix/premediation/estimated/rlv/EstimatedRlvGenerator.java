/*
 * Builds estimated gas readings for one tenant and one theoretical date and appends them to
 * releve_gaz. process reads the calendar entries due for estimation and inner-joins them with
 * earlier billed readings of the same meter point and with that point's pdla_gaz row. It then maps
 * each joined row through populateRow, which calls the remote estimation endpoint through
 * RestHelper. Only rows the call filled in are kept, and the prefixed join columns and the flag
 * are dropped so the rows match releve_gaz before the append. The Cassandra and Spark sessions are
 * closed whether the job succeeds or fails.
 */
package com.quarotix.premediation.estimated.rlv;

import static com.quarotix.premediation.estimated.rlv.EstimatedRlvConstants.*;

import com.quarotix.premediation.helpers.RowHelper;
import com.quarotix.premediation.helpers.SparkHelper;
import com.quarotix.premediation.persistance.CassandraConnection;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.encoders.RowEncoder;
import org.apache.spark.sql.functions;

/**
 * Serializable because the map lambda calls the instance method populateRow, so Spark ships this
 * object, with its URL and credentials, to the executors.
 */
public class EstimatedRlvGenerator implements Serializable {

	private static final long serialVersionUID = 1L;

	private static Logger logger = LogManager.getRootLogger();

	private String tenant;

	/**
	 * Theoretical reading date as yyyy-MM-dd; a blank value means today, as resolved in
	 * filterRlvToEstimate.
	 */
	private String rlv_date;

	private String restUrl;

	private String ocUsername;

	private String ocPassword;

	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	public EstimatedRlvGenerator(String tenant, String rlv_date, String restUrl, String ocUsername, String ocPassword) {
		this.tenant = tenant;
		this.rlv_date = rlv_date;
		this.restUrl = restUrl;
		this.ocUsername = ocUsername;
		this.ocPassword = ocPassword;
	}

	public void process() {
		try {
			logger.info("Rlv Generator Job start");
			SparkSession spark = SparkHelper.getSparkDatabaseSession();

			Dataset<Row> calRlv = prepareCalRlvDataset(tenant, rlv_date);

			Dataset<Row> rlv = spark.read().format(SPARK_SQL_FORMAT).option("keyspace", tenant).option("table", RELEVE_GAZ_TABLE).load();

			// A calendar row matches each releve_gaz row for the same meter point that is billed
			// (FACTURE) and ended before the theoretical date; the reading side keeps unprefixed
			// names, so its columns form the row that is later saved.
			Column joinExpsColumn = rlv.col(PDLA_ID_COL).equalTo(calRlv.col(rightPrefix1 + PDLA_ID_COL))
					.and(rlv.col(CONSUMPTION_PERIOD_END_DATE_COL).lt(calRlv.col(rightPrefix1 + DATE_THEORIC_RLV_COL)))
					.and(rlv.col(RLV_STATUT_COL).equalTo(FACTURE_STATUS));
			Dataset<Row> toEstimate = calRlv.join(rlv, joinExpsColumn, INNER_JOIN);

			Dataset<Row> pdlaGaz = preparePdlaGazDataset(tenant);

			// Adds the meter point attributes, including right2_car, which populateRow sends to
			// the estimator; points with no pdla_gaz row are dropped here.
			toEstimate = toEstimate.join(pdlaGaz, toEstimate.col(rightPrefix1 + PDLA_ID_COL).equalTo(pdlaGaz.col(rightPrefix2 + PDLA_ID_COL)), INNER_JOIN);

			// The flag must exist before the map, because RowEncoder is built from this schema and
			// populateRow can only set columns that are already present.
			toEstimate = toEstimate.withColumn(TO_SAVE_COL, functions.lit(false));

			logger.info("Populate rows with estimation values : Calling Estimatrice : ");
			logger.info("dataset toEstimate count : " + toEstimate.count());
			// populateRow returns the row with toSave still false when inputs are missing or the
			// call fails.
			toEstimate = toEstimate.map((MapFunction<Row, Row>) row -> populateRow(row), RowEncoder.apply(toEstimate.schema()));

			toEstimate = toEstimate.filter(TO_SAVE_COL + " = true");

			// drop the joined calendar and pdla columns before saving
			for (String col : toEstimate.columns()) {
				if (col.startsWith(rightPrefix1) || col.startsWith(rightPrefix2)) {
					toEstimate = toEstimate.drop(col);
				}
			}
			// What remains is only the releve_gaz columns, so the connector maps each column to
			// the table by name.
			toEstimate = toEstimate.drop(TO_SAVE_COL);

			// Skips the write when no row was estimated.
			if (toEstimate.count() > 0) {
				toEstimate.write().format(SPARK_SQL_FORMAT).option("keyspace", tenant).option("table", RELEVE_GAZ_TABLE).mode(SaveMode.Append).save();
			}
			logger.info("Rlv Generator Job end");
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			// Wrapped and rethrown so the launcher's handler logs it and exits with status 1.
			throw new IllegalStateException("Rlv Generator Job failed", e);
		} finally {
			// Runs on success and on failure, closing the shared Cassandra session and then the
			// Spark session.
			CassandraConnection.getInstance().closeSession();
			SparkHelper.getSparkDatabaseSession().close();
		}
	}

	private static Dataset<Row> preparePdlaGazDataset(String tenant) {
		SparkSession spark = SparkHelper.getSparkDatabaseSession();
		Dataset<Row> pdlaGaz = spark.read().format(SPARK_SQL_FORMAT).option("keyspace", tenant).option("table", PDLA_GAZ_TABLE)
				.load();

		// Renames each pdla_gaz column to right2_ plus its name; for example, car becomes
		// right2_car.
		for (String col : pdlaGaz.columns()) {
			pdlaGaz = pdlaGaz.withColumnRenamed(col, rightPrefix2 + col);
		}
		return pdlaGaz;
	}

	private static Dataset<Row> prepareCalRlvDataset(String tenant, String rlv_date) {
		SparkSession spark = SparkHelper.getSparkDatabaseSession();

		Dataset<Row> calRlv = spark.read().format(SPARK_SQL_FORMAT).option("keyspace", tenant).option("table", CAL_RLV_TABLE)
				.load();
		// Applied before renaming, because the filter string uses the table's own column names
		// a_estimer and date_theoric_rlv.
		calRlv = calRlv.filter(filterRlvToEstimate(rlv_date));
		logger.info("calRlv show before renaming cols: ");
		// Prints up to 500 rows to standard output for diagnosis; each show call runs a Spark job.
		calRlv.show(500);
		for (String col : calRlv.columns()) {
			calRlv = calRlv.withColumnRenamed(col, rightPrefix1 + col);
		}
		
		logger.info("calRlv show after renaming cols: ");
		calRlv.show(500);
		return calRlv;
	}

	/**
	 * Fills one joined row with the estimate for the period from the previous billed reading's end
	 * date to the theoretical date. Any exception is logged and swallowed, which leaves toSave
	 * false so the row is not saved.
	 */
	private Row populateRow(Row row) {
		try {
			logger.info("populateRow function entry : ");
			// The unprefixed pdla_id comes from the releve_gaz side of the join; car comes from
			// pdla_gaz.
			String rightPDLA = RowHelper.get(row, PDLA_ID_COL);
			String car = RowHelper.get(row, rightPrefix2 + CAR_COL);

			if (StringUtils.isNoneBlank(rightPDLA, car)) {
				// The new period starts where the previous billed reading ended.
				Date startDate = RowHelper.get(row, CONSUMPTION_PERIOD_END_DATE_COL);
				Date endDate = RowHelper.get(row, rightPrefix1 + DATE_THEORIC_RLV_COL);

				// estimated rlv
				if (startDate != null && endDate != null) {
					EstimatriceRequest estimatriceRequest = new EstimatriceRequest(rightPDLA, car, startDate, endDate);
					logger.debug("estimatriceRequest : " + estimatriceRequest);
					// A non-200 reply makes RestHelper throw, and the catch below turns that into
					// a skipped row.
					EstimatriceResponse response = RestHelper.getEstimatedRlv(restUrl, ocUsername, ocPassword, APPLICATION_TYPE, estimatriceRequest);
					if (response != null) {
						logger.debug("estimatrice response : " + response);
					}
					if (response != null && response.isValid()) {
						// Fields are overwritten on the copied reading row, so any column not set
						// here keeps the previous reading's value in the appended row.
						row = RowHelper.set(row, CREATED_COL, new Timestamp(new java.util.Date().getTime()));
						row = RowHelper.set(row, RLV_DATE_COL, Date.valueOf(response.getEndDate()));
						row = RowHelper.set(row, RLV_TYPE_COL, ESTIMATED);
						row = RowHelper.set(row, CONSUMPTION_PERIOD_END_DATE_COL, Date.valueOf(response.getEndDate()));
						row = RowHelper.set(row, CONSUMPTION_PERIOD_START_DATE_COL, Date.valueOf(response.getStartDate()));
						// Long.valueOf rejects decimal or blank text; for example, "12.5" throws
						// NumberFormatException, so the row ends in the catch with toSave false.
						row = RowHelper.set(row, CONSUMPTION_PERIOD_CONSUMED_ENERGY_COL, Long.valueOf(response.getConsumptionKWh()));
						row = RowHelper.set(row, CONSUMPTION_PERIOD_CONSUMED_VOLUME_COL, Long.valueOf(response.getConsumption()));
						// The previous end index becomes the new start index; this must run before
						// the next line overwrites the end index.
						row = RowHelper.set(row, CONSUMPTION_PERIOD_START_INDEX_COL, RowHelper.get(row, CONSUMPTION_PERIOD_END_INDEX_COL));
						row = RowHelper.set(row, CONSUMPTION_PERIOD_END_INDEX_COL, Long.valueOf(response.getEndIndex()));
						// Set once every value above is converted, so a row that fails halfway is not saved.
						row = RowHelper.set(row, TO_SAVE_COL, true);
						// Calendar flag N gives NON_FACTURABLE and O gives A_FACTURER; null or any
						// other value keeps the status copied from the joined reading, which is
						// FACTURE.
						String facturable = RowHelper.get(row, rightPrefix1 + FACTURABLE);
						if (facturable != null) {
							if (facturable.equals(NON)) {
								row = RowHelper.set(row, RLV_STATUT_COL, NON_FACTURABLE);
							} else if (facturable.equals(OUI)) {
								row = RowHelper.set(row, RLV_STATUT_COL, A_FACTURER);
							}
						}
					} else {
						logger.info("response from estimatrice is invalid : " + response);
					}
				}
			} else {
				logger.info("condition KO : StringUtils.isNoneBlank(rightPDLA, car)");
			}
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
		}
		logger.info("populateRow function exit : ");
		return row;
	}

	/**
	 * Produces a_estimer = 'O' and date_theoric_rlv = 'yyyy-MM-dd' with the given date, or with
	 * today's date in the JVM default time zone when the date is blank.
	 */
	private static String filterRlvToEstimate(String rlv_date) {
		StringBuilder filterBuilder = new StringBuilder(ESTIMATED_RLV_FILTER);
		filterBuilder.append(StringUtils.isBlank(rlv_date) ? sdf.format(new java.util.Date()) : rlv_date).append("'");
		String filter = filterBuilder.toString();
		logger.info("calRlv filter : " + filter);
		return filter;
	}
}
