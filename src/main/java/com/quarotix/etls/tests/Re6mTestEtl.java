/*
 * Reads a source dataset of gas readings and writes derived rows into four Cassandra tables in
 * keyspace "grd": releve_gaz, pdla_gaz, contrat and calendrier_releve_facturation. Every write
 * appends. process keeps new rows that have an id, removes repeated id/category pairs and splits
 * rows into three category groups (called MES, CYC and MHS below). A pdla_id found in two groups
 * is taken out of the main flow and written through generateForDuplicates. Each generator works
 * from pdla_id, rlv_date and category_primaire and moves dates back by 0, 1 or 2 months depending
 * on the group.
 */
package com.quarotix.etls.tests;

import static org.apache.spark.sql.functions.add_months;
import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.current_date;
import static org.apache.spark.sql.functions.lit;
import static org.apache.spark.sql.functions.udf;

import com.datastax.driver.core.utils.UUIDs;
import com.quarotix.etls.Etl;
import com.quarotix.etls.StatusEnum;
import com.quarotix.utils.LoggingHelper;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.catalyst.encoders.RowEncoder;
import org.apache.spark.sql.types.DataTypes;

public class Re6mTestEtl extends Etl {

	/**
	 * Comma-separated source columns that generateReleveGazTableLines removes before writing
	 * releve_gaz; Spark's drop ignores any name the dataset lacks.
	 */
	private static String colsToDrop = "provider_free_comment,customer_segment_indicator,counter_reading_coefficient,omega_request_number,field_3,field_4,field_5,grd_mapping_pressure_group,grd_mapping_dtr,grd_mapping_car,grd_mapping_profile,grd_mapping_eld_field_1,grd_mapping_eld_field_2,grd_mapping_eld_field_3,grd_mapping_eld_field_4,grd_mapping_eld_field_5,grd_mapping_counter_id,line_id,reject_code,reject_label,nb_times_rejected,user_create,updated,user_update,status,CR,source";

	public Re6mTestEtl(String name, Map<String, Object> args) {
		super(name, args);
	}

	/**
	 * Builds and writes every table, then returns SUCCESS; the datasets are evaluated lazily, so
	 * each count or write below starts its own Spark job.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public StatusEnum process() throws Exception {

		log.info("start process etl : " + getName());
		log.info(LoggingHelper.APP_MARKER, "start process etl : " + getName());

		Dataset<Row> datasetp = getDatasetSource();

		if (datasetp != null) {

			log.info("dataset content before any filters");
			datasetp.show();

			// Only rows with status NOUVEAU and a non-null id go on; status is one of the columns
			// later removed by colsToDrop.
			datasetp = datasetp.filter("pdla_id is not null and status = 'NOUVEAU'");

			log.info("dataset content after first filter");

			// Keeps one arbitrary row per id and category pair, so a pdla can still have several
			// rows, one per category, for the checks below.
			datasetp = datasetp.dropDuplicates("pdla_id", "category_primaire");

			log.info("dataset content after second filter");

			long count = datasetp.count();
			log.info("main dataset count : " + count);
			log.info(LoggingHelper.APP_MARKER, "main dataset count : " + count);

			if (count > 0) {

				// ensure uniqueness
				Dataset<Row> mes = datasetp.filter("category_primaire in ('RLV_MES','RLV_C_MES','RLV_CHF_Dep','RLV_C_CHF_Dep')");

				// The id is renamed to pdla so the joins below have no ambiguous pdla_id column
				// and "pdla is null" can detect unmatched rows.
				Dataset<Row> cyc = datasetp.filter("category_primaire in ('RLV_SPE', 'RLV_CYCL', 'RLV_C_DeltaOUAnnuleRemplace')");
				Dataset<Row> cycPdls = cyc.select("pdla_id").distinct().withColumnRenamed("pdla_id", "pdla");

				Dataset<Row> mhs = datasetp.filter("category_primaire in ('RLV_MHS', 'RLV_C_MHS', 'RLV_CHF_Res', 'RLV_C_CHF_Res')");
				Dataset<Row> mhsPdls = mhs.select("pdla_id").distinct().withColumnRenamed("pdla_id", "pdla");

				// MES-group rows whose pdla also has a CYC-group row; the result holds every mes
				// column plus pdla.
				Dataset<Row> case1 = mes.join(cycPdls, mes.col("pdla_id").equalTo(cycPdls.col("pdla")), "inner");

				case1.show();
				if (case1.count() > 0) {
					// A left outer join kept only where pdla is null acts as an anti join and
					// removes every row of those pdlas, whatever its category. Example: P1 with
					// RLV_MES and RLV_CYCL rows loses both here, and only its MES row reaches
					// generateForDuplicates. Repeated pdla values in case1 add matches but no
					// unmatched rows, so they do not change the result.
					datasetp = datasetp.join(case1.select("pdla"),
							datasetp.col("pdla_id").equalTo(case1.col("pdla")), "leftouter").filter("pdla is null")
							.drop("pdla");

					generateForDuplicates(case1, "MES");
				}

				// Built from the unfiltered mes and mhsPdls, so a pdla present in all three groups
				// is in case1 and case2 and its MES rows go through generateForDuplicates twice.
				Dataset<Row> case2 = mes.join(mhsPdls, mes.col("pdla_id").equalTo(mhsPdls.col("pdla")), "inner");

				if (case2.count() > 0) {
					datasetp = datasetp.join(case2.select("pdla"),
							datasetp.col("pdla_id").equalTo(case2.col("pdla")), "leftouter").filter("pdla is null")
							.drop("pdla");

					generateForDuplicates(case2, "MES");
				}

				// CYC-group rows whose pdla also has an MHS-group row; for these pdlas only the
				// CYC row is kept.
				Dataset<Row> case3 = cyc.join(mhsPdls, cyc.col("pdla_id").equalTo(mhsPdls.col("pdla")), "inner");
				Dataset<Row> exceptCase3 = null;

				if (case3.count() > 0) {
					exceptCase3 = datasetp.join(case3.select("pdla"),
							datasetp.col("pdla_id").equalTo(case3.col("pdla")), "leftouter").filter("pdla is null")
							.drop("pdla");

					// union matches columns by position; after drop("pdla") both sides have the
					// source column order, so this works. The CYC rows of case3 pdlas stay in the
					// data used for releve_gaz.
					datasetp = case3.drop("pdla").union(exceptCase3);

					generateForDuplicates(case3, "CYC");
				}

				// generate table lines after duplicates gestion
				generateReleveGazTableLines(datasetp);
				// After releve_gaz is written, the case3 pdlas are removed again because
				// generateForDuplicates has already written their pdla_gaz, contrat and calendar
				// rows.
				if (exceptCase3 != null && case3 != null && case3.count() > 0) {
					datasetp = exceptCase3;
				}

				generatePdlGazTableLines(datasetp);
				generateContratTableLines(datasetp);
				generateCalendrierReleveFacturationLines(datasetp);
			} else
				log.info("main dataset is empty");
		}

		// The null check comes first, so a missing source logs a warning without a
		// NullPointerException; otherwise count runs the whole filter and join plan again.
		if (datasetp == null || datasetp.count() <= 0)
			log.warn("empty dataset");

		// Publishes the dataset from getDatasetSource again, not the filtered datasetp.
		getOutPutParams().put("dataset", getDatasetSource());

		log.info(LoggingHelper.FUNC_MARKER, "end process etl : " + getName());
		log.info(LoggingHelper.APP_MARKER, "end process etl : " + getName());

		return StatusEnum.SUCCESS;
	}

	/**
	 * Writes the contrat, pdla_gaz and calendar rows for pdlas taken out of the main flow; it
	 * writes no releve_gaz rows. calForType "CYC" moves the start back one month, and any other
	 * value keeps rlv_date.
	 */
	private void generateForDuplicates(Dataset<Row> datasetp, String calForType) {

		// generate lines in contrat table
		Dataset<Row> contrats3 = datasetp.select("pdla_id", "rlv_date", "category_primaire");

		// The ternary is decided once on the driver, so every row in this call gets the same
		// start_date expression.
		contrats3 = contrats3.withColumn("start_date",
				(calForType.equals("CYC")) ? add_months(col("rlv_date"), -1) : col("rlv_date"));

		contrats3 = addContratCols(contrats3);
		contrats3.write().format("org.apache.spark.sql.cassandra").option("keyspace", "grd")
				.option("table", "contrat").mode(SaveMode.Append).save();

		// generate pdlGaz lines
		generatePdlGazTableLines(datasetp);

		// generate calendrier_releve_facturation lines

		Dataset<Row> calRlv3 = datasetp.select("pdla_id", "rlv_date", "category_primaire");
		// Its value is replaced in prepareCalRlvByType with the shifted month date; the column is
		// needed here so the row encoder's schema has a date at position 2 and a string at
		// position 3.
		calRlv3 = calRlv3.withColumn("date_theoric_rlv", current_date());
		calRlv3 = calRlv3.withColumn("facturable", lit("O"));

		calRlv3 = prepareCalRlvByType(calRlv3, calForType);

		calRlv3.write().format("org.apache.spark.sql.cassandra").option("keyspace", "grd")
				.option("table", "calendrier_releve_facturation").mode(SaveMode.Append).save();

	}

	/**
	 * Splits the rows into the three category groups and sends each through prepareCalRlvByType
	 * with its shift: CYC 1 month, MHS 2, MES 0.
	 */
	private void generateCalendrierReleveFacturationLines(Dataset<Row> dataset) {
		dataset = dataset.withColumn("is_invoiced", lit(false));

		Dataset<Row> calRlv = dataset.select("pdla_id", "rlv_date", "category_primaire");
		calRlv = calRlv.withColumn("date_theoric_rlv", current_date());
		calRlv = calRlv.withColumn("facturable", lit("O"));
		calRlv = calRlv.filter("category_primaire in ('RLV_SPE', 'RLV_CYCL', 'RLV_C_DeltaOUAnnuleRemplace')");
		calRlv = prepareCalRlvByType(calRlv, "CYC");

		Dataset<Row> calRlv2 = dataset.select("pdla_id", "rlv_date", "category_primaire");
		calRlv2 = calRlv2.withColumn("date_theoric_rlv", current_date());
		calRlv2 = calRlv2.withColumn("facturable", lit("O"));
		calRlv2 = calRlv2.filter("category_primaire in ('RLV_MHS', 'RLV_C_MHS', 'RLV_CHF_Res', 'RLV_C_CHF_Res')");
		calRlv2 = prepareCalRlvByType(calRlv2, "MHS");

		Dataset<Row> calRlv3 = dataset.select("pdla_id", "rlv_date", "category_primaire");
		calRlv3 = calRlv3.withColumn("date_theoric_rlv", current_date());
		calRlv3 = calRlv3.withColumn("facturable", lit("O"));
		calRlv3 = calRlv3.filter("category_primaire in ('RLV_MES','RLV_C_MES','RLV_CHF_Dep','RLV_C_CHF_Dep')");
		calRlv3 = prepareCalRlvByType(calRlv3, "MES");

		// Each count runs its own job, and each write below computes its dataset again.
		long calRlvCount = calRlv.count() + calRlv2.count() + calRlv3.count();
		log.info("spark will write " + calRlvCount + " rows in calendrier_releve_facturation table");
		log.info(LoggingHelper.APP_MARKER,
				"spark will write " + calRlvCount + " rows in calendrier_releve_facturation table");
		log.info(LoggingHelper.FUNC_MARKER,
				"spark will write " + calRlvCount + " rows in calendrier_releve_facturation table");

		calRlv.write().format("org.apache.spark.sql.cassandra").option("keyspace", "grd")
				.option("table", "calendrier_releve_facturation").mode(SaveMode.Append).save();
		calRlv2.write().format("org.apache.spark.sql.cassandra").option("keyspace", "grd")
				.option("table", "calendrier_releve_facturation").mode(SaveMode.Append).save();
		calRlv3.write().format("org.apache.spark.sql.cassandra").option("keyspace", "grd")
				.option("table", "calendrier_releve_facturation").mode(SaveMode.Append).save();
	}

	/**
	 * Builds contrat rows per group, with start_date moved back by CYC 1 month, MHS 2 and MES 0. A
	 * reading in month M therefore starts its MHS contract in M-2; add_months clamps a day past
	 * the end of a shorter month to that month's last day.
	 */
	private void generateContratTableLines(Dataset<Row> dataset) {
		Dataset<Row> contrats = dataset.select("pdla_id", "rlv_date", "category_primaire");
		contrats = contrats.filter("category_primaire in ('RLV_SPE', 'RLV_CYCL', 'RLV_C_DeltaOUAnnuleRemplace')");
		contrats = contrats.withColumn("start_date", add_months(contrats.col("rlv_date"), -1));
		contrats = addContratCols(contrats);

		Dataset<Row> contrats2 = dataset.select("pdla_id", "rlv_date", "category_primaire");
		contrats2 = contrats2.filter("category_primaire in ('RLV_MHS', 'RLV_C_MHS', 'RLV_CHF_Res', 'RLV_C_CHF_Res')");
		contrats2 = contrats2.withColumn("start_date", add_months(contrats2.col("rlv_date"), -2));
		contrats2 = addContratCols(contrats2);

		Dataset<Row> contrats3 = dataset.select("pdla_id", "rlv_date", "category_primaire");
		contrats3 = contrats3.filter("category_primaire in ('RLV_MES','RLV_C_MES','RLV_CHF_Dep','RLV_C_CHF_Dep')");
		contrats3 = contrats3.withColumn("start_date", col("rlv_date"));
		contrats3 = addContratCols(contrats3);

		long contratsCount = contrats.count() + contrats2.count() + contrats3.count();
		log.info("spark will write " + contratsCount + " rows in contrat table");
		log.info(LoggingHelper.APP_MARKER, "spark will write " + contratsCount + " rows in contrat table");

		contrats.write().format("org.apache.spark.sql.cassandra").option("keyspace", "grd")
				.option("table", "contrat").mode(SaveMode.Append).save();
		contrats2.write().format("org.apache.spark.sql.cassandra").option("keyspace", "grd")
				.option("table", "contrat").mode(SaveMode.Append).save();
		contrats3.write().format("org.apache.spark.sql.cassandra").option("keyspace", "grd")
				.option("table", "contrat").mode(SaveMode.Append).save();
	}

	/**
	 * Builds pdla_gaz rows from the counter columns with a fixed 1M reading frequency; numero_pdl
	 * is a copy of pdla_id made through a self-join.
	 */
	private void generatePdlGazTableLines(Dataset<Row> dataset) {
		Dataset<Row> pdlaGaz = dataset.select("pdla_id", "counter_wheels_number", "counter_serial_number", "gaz_nature");
		pdlaGaz = pdlaGaz.withColumnRenamed("counter_wheels_number", "nombre_roue"); // counter_wheels_number to nombre_roue
		pdlaGaz = pdlaGaz.withColumnRenamed("counter_serial_number", "code_matricule"); // counter_serial_number to code_matricule
		pdlaGaz = pdlaGaz.withColumnRenamed("gaz_nature", "nature_gaz");
		pdlaGaz = pdlaGaz.withColumn("frequence_rlv", lit("1M"));

		Dataset<Row> withNumPdl = dataset.select("pdla_id");
		withNumPdl = withNumPdl.withColumnRenamed("pdla_id", "numero_pdl");

		// The self-join pairs every row of a pdla with every row of the same pdla: a pdla with two
		// rows (two categories) gives 4 rows, and null ids match nothing.
		pdlaGaz = pdlaGaz.join(withNumPdl, withNumPdl.col("numero_pdl").equalTo(pdlaGaz.col("pdla_id")), "inner");

		long pdlaGazCount = pdlaGaz.count();
		log.info("spark will write " + pdlaGazCount + " rows in pdla_gaz table");
		log.info(LoggingHelper.APP_MARKER, "spark will write " + pdlaGazCount + " rows in pdla_gaz table");

		pdlaGaz.write().format("org.apache.spark.sql.cassandra").option("keyspace", "grd")
				.option("table", "pdla_gaz").mode(SaveMode.Append).save();
	}

	private void generateReleveGazTableLines(Dataset<Row> dataset) {

		Column rlvDateMinusOneMonth = add_months(col("rlv_date"), -1);
		Column rlvDateMinusTwoMonths = add_months(col("rlv_date"), -2);

		// colsToDrop.split gives the varargs for drop; all other source columns are kept.
		Dataset<Row> rlvGaz = dataset.drop(colsToDrop.split(","));

		// One time-based id per row, so rows of one pdla, date and type keep their own key.
		rlvGaz = rlvGaz.withColumn("rlv_id", udf(() -> UUIDs.timeBased().toString(), DataTypes.StringType).asNondeterministic().apply());
		rlvGaz = rlvGaz.withColumn("consumption_period_end_index_qualification", lit("M"));
		rlvGaz = rlvGaz.withColumn("rlv_statut", lit("FACTURE"));
		// Fixed values that replace or add these columns on every row, whatever the input holds.
		rlvGaz = rlvGaz.withColumn("gaz_nature", lit("79"));
		rlvGaz = rlvGaz.withColumn("grd_mapping_energy_unit", lit("KWH"));
		rlvGaz = rlvGaz.withColumn("zero_index_indicator", lit("N"));
		rlvGaz = rlvGaz.withColumn("meter_type", lit("Communiquant"));
		rlvGaz = rlvGaz.withColumnRenamed("counter_serial_number", "meter_serial_number");

		// the 3 categories types
		long countRlvGaz = rlvGaz.count();
		log.info("rlvGaz dataset count : " + countRlvGaz);
		log.info(LoggingHelper.APP_MARKER, "rlvGaz dataset count : " + countRlvGaz);
		// The three groups written to releve_gaz are all derived rows. A CYC-group row becomes an
		// MES reading one month earlier, and an MHS-group row becomes an MES reading two months
		// earlier plus a CYC reading one month earlier. The MES-group rows and the original rows
		// are not written here.
		Dataset<Row> catType1MES = rlvGaz.filter("category_primaire in ('RLV_SPE', 'RLV_CYCL', 'RLV_C_DeltaOUAnnuleRemplace')");
		Dataset<Row> catType1 = buildMES(rlvDateMinusOneMonth, catType1MES);

		long catType1Count = catType1.count();
		log.info("case 1 : dataset catType1 count : " + catType1Count);
		log.info(LoggingHelper.APP_MARKER, "case 1 : dataset catType1 count : " + catType1Count);

		Dataset<Row> catType2 = rlvGaz.filter("category_primaire in ('RLV_MHS', 'RLV_C_MHS', 'RLV_CHF_Res', 'RLV_C_CHF_Res')");

		long catType2Count = catType2.count();
		log.info("case 2 : dataset catType2 count : " + catType2Count);
		log.info(LoggingHelper.APP_MARKER, "case 1 : dataset catType2 count : " + catType2Count);

		Dataset<Row> catType2Mes = buildMES(rlvDateMinusTwoMonths, catType2);
		long catType2MesCount = catType2Mes.count();
		log.info("case 2.1 : dataset catType2Mes count : " + catType2MesCount);
		log.info(LoggingHelper.APP_MARKER, "case  2.1 : dataset catType2Mes count : " + catType2MesCount);

		// Example: an MHS reading in month M gives an MES row dated M-2 and a CYC row dated M-1
		// whose consumption period runs from M-2 to M-1.
		Dataset<Row> catType2Cyc = buildCYC(rlvDateMinusOneMonth, catType2, catType2Mes);

		long catType2CycCount = catType2Cyc.count();
		log.info("case 2 : dataset catType2Cyc count : " + catType2CycCount);
		log.info(LoggingHelper.APP_MARKER, "case  2.1 : dataset catType2Cyc count : " + catType2CycCount);

		// Each write happens only when its dataset has rows; an empty group causes no Cassandra
		// write.
		if (catType1Count > 0) {
			log.info("spark will write " + catType1Count + " rows in releve_gaz table");
			log.info(LoggingHelper.APP_MARKER, "spark will write " + catType1Count + " rows in releve_gaz table");
			catType1.write().format("org.apache.spark.sql.cassandra").option("keyspace", "grd")
					.option("table", "releve_gaz").mode(SaveMode.Append).save();
		}

		if (catType2MesCount > 0) {
			log.info("spark will write " + catType2MesCount + " rows in releve_gaz table");
			log.info(LoggingHelper.APP_MARKER, "spark will write " + catType2MesCount + " rows in releve_gaz table");
			catType2Mes.write().format("org.apache.spark.sql.cassandra").option("keyspace", "grd")
					.option("table", "releve_gaz").mode(SaveMode.Append).save();
		}
		if (catType2CycCount > 0) {
			log.info("spark will write " + catType2CycCount + " rows in releve_gaz table");
			log.info(LoggingHelper.APP_MARKER, "spark will write " + catType2CycCount + " rows in releve_gaz table");
			catType2Cyc.write().format("org.apache.spark.sql.cassandra").option("keyspace", "grd")
					.option("table", "releve_gaz").mode(SaveMode.Append).save();
		}
	}

	/**
	 * Expects exactly pdla_id, rlv_date, category_primaire, date_theoric_rlv and facturable, in
	 * that order. The shift is MES 0, MHS 2, CYC 1, and any other type gets 0.
	 */
	private Dataset<Row> prepareCalRlvByType(Dataset<Row> calRlv, String rlvType) {
		int minusMonth = (rlvType.equals("MES")) ? 0 : (rlvType.equals("MHS")) ? 2 : (rlvType.equals("CYC")) ? 1 : 0;

		// After the drop, rlv_date is at position 1 and the reused schema has four columns, which
		// is what each created row must match.
		calRlv = calRlv.drop("category_primaire");

		// expands each row into 13 monthly rows starting at the shifted reading date
		calRlv = calRlv.flatMap(new FlatMapFunction<Row, Row>() {
			@Override
			public Iterator<Row> call(Row t) throws Exception {
				List<Row> rows = new ArrayList<>(13);
				boolean firstTime = true;
				// A null rlv_date produces no rows, so that reading has no calendar entries.
				Date rlvDate = t.getDate(1);

				if (rlvDate != null) {
					LocalDate mesDate = rlvDate.toLocalDate();
					mesDate = mesDate.minusMonths(minusMonth);
					for (int i = 0; i < 13; i++) {
						// Example: for CYC with rlv_date in month M, the rows cover M-1 through
						// M+11. The first row has facturable "N" and the other twelve "O";
						// rlv_date is copied unchanged.
						Row row = RowFactory.create(t.getAs(0), t.getDate(1), Date.valueOf(mesDate.plusMonths(i)), (firstTime) ? "N" : "O");
						firstTime = false;
						rows.add(row);
					}
				}
				return rows.iterator();
			}
		}, RowEncoder.apply(calRlv.schema()));

		calRlv = calRlv.withColumn("a_estimer", lit("N"));
		calRlv = calRlv.withColumn("rythme_facturation", lit("M"));
		calRlv = calRlv.withColumn("rythme_releve", lit("1M"));

		calRlv = calRlv.withColumn("type_compteur", lit("C"));
		calRlv = calRlv.withColumn("energie", lit("G"));
		// rlv_date was needed only to compute the months and is not written to the calendar table.
		calRlv = calRlv.drop("rlv_date");
		return calRlv;
	}

	/**
	 * Renames the id to pdl and copies it into contrat_id, so all rows of one pdl share one
	 * contract id. It removes rlv_date and category_primaire and keeps start_date.
	 */
	private Dataset<Row> addContratCols(Dataset<Row> contrats) {

		contrats = contrats.withColumnRenamed("pdla_id", "pdl");
		contrats = contrats.withColumn("contrat_id", contrats.col("pdl"));

		contrats = contrats.withColumn("billing_cycle", lit("M"));
		contrats = contrats.withColumn("adif_recu", lit(false));

		contrats = contrats.drop("rlv_date");
		contrats = contrats.drop("category_primaire");
		return contrats;
	}

	/**
	 * Rewrites each row as a CYC reading: it sets rlv_date, fixes the indexes at 1 to 10 with
	 * volume 9 and energy 10, and sets a consumption period from one month before the new rlv_date
	 * up to that date.
	 */
	private Dataset<Row> buildCYC(Column rlvDateMinusOneMonth, Dataset<Row> catType2, Dataset<Row> catType2Mes) {

		Dataset<Row> catType2Cyc = catType2.withColumn("rlv_type", lit("N"));

		catType2Cyc = catType2Cyc.withColumn("rlv_reason", lit("71"));
		catType2Cyc = catType2Cyc.withColumn("category_primaire", lit("RLV_CYCL"));
		// Must come before the lines below, because col("rlv_date") in them resolves to this new
		// value and not the source date.
		catType2Cyc = catType2Cyc.withColumn("rlv_date", rlvDateMinusOneMonth);
		catType2Cyc = catType2Cyc.withColumn("created", col("rlv_date"));
		catType2Cyc = catType2Cyc.withColumn("publication_date", col("rlv_date"));
		catType2Cyc = catType2Cyc.withColumn("consumption_period_start_date", add_months(col("rlv_date"), -1));
		catType2Cyc = catType2Cyc.withColumn("consumption_period_end_date", col("rlv_date"));

		catType2Cyc = catType2Cyc.withColumn("consumption_period_start_index", lit(1L));
		catType2Cyc = catType2Cyc.withColumn("consumption_period_end_index", lit(10L));
		catType2Cyc = catType2Cyc.withColumn("consumption_period_consumed_volume", lit(9L));
		catType2Cyc = catType2Cyc.withColumn("consumption_period_consumed_energy", lit(10L));
		catType2Cyc = catType2Cyc.withColumn("invoice_id", lit("2336547123"));
		catType2Cyc = catType2Cyc.withColumn("grd_request_number", lit("W00TZTDQ"));

		return catType2Cyc;
	}

	/**
	 * Rewrites each row as an MES reading on the given date with no consumption period start,
	 * start and end index both 1, and zero volume and energy.
	 */
	private Dataset<Row> buildMES(Column rlvDateMES, Dataset<Row> dataset) {

		dataset = dataset.withColumn("category_primaire", lit("RLV_MES"));
		dataset = dataset.withColumn("rlv_type", lit("S"));
		dataset = dataset.withColumn("rlv_reason", lit("11"));
		// Set before created, publication_date and consumption_period_end_date so that they copy
		// this new date.
		dataset = dataset.withColumn("rlv_date", rlvDateMES);
		dataset = dataset.withColumn("created", col("rlv_date"));
		dataset = dataset.withColumn("publication_date", col("rlv_date"));

		dataset = dataset.withColumn("consumption_period_start_date", lit(null));

		dataset = dataset.withColumn("consumption_period_end_date", col("rlv_date"));

		dataset = dataset.withColumn("consumption_period_start_index", lit(1L));
		dataset = dataset.withColumn("consumption_period_end_index", lit(1L));
		dataset = dataset.withColumn("consumption_period_consumed_volume", lit(0L));
		dataset = dataset.withColumn("consumption_period_consumed_energy", lit(0L));

		dataset = dataset.withColumn("invoice_id", lit("23365471234"));
		dataset = dataset.withColumn("grd_request_number", lit("U00U31RB"));

		return dataset;
	}

}
