/*
 * Seeds test rows into the pdla_gaz and contrat tables of the Cassandra keyspace grd, deriving
 * reading frequency and dates from each row's event_type. process() removes null pdla_id rows and
 * keeps one row per id. If any remain, it runs the pdla_gaz generator and then the contrat
 * generator on that dataset, appending to the tables. Each generator maps event_type 1 to
 * next_releve_date and 2 to monthly_publication_date. The step returns its unfiltered source as
 * the "dataset" output.
 */
package com.quarotix.etls.tests;

import com.quarotix.etls.Etl;
import com.quarotix.etls.StatusEnum;
import com.quarotix.utils.LoggingHelper;

import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SaveMode;

import static org.apache.spark.sql.functions.lit;
import static org.apache.spark.sql.functions.when;

/**
 * an ETL for import pdl test data
 * using a etec source table
 */
public class EtecTestEtl extends Etl {

    public EtecTestEtl(String name, Map<String, Object> params) {
        super(name, params);
    }

    /**
     * generate pdl_gaz table lines and contrats table lines for each pdl
     */
    @Override
    public StatusEnum process() throws Exception {
        log.debug(LoggingHelper.APP_MARKER, "start process etl : " + getName());
        Dataset dataset = getDatasetSource();
        if (dataset != null) {
            // show(100) prints up to 100 rows and runs a Spark job, so it is guarded by the debug
            // check.
            if (log.isDebugEnabled()) {
                log.debug("dataset before filtering");
                dataset.show(100);
            }
            //filter null pdls
            dataset = dataset.filter("pdla_id is not null");

            //remove duplicated pdla_id
            dataset = dataset.dropDuplicates("pdla_id");
            if (log.isDebugEnabled()) {
                log.info("dataset after filtering");
                dataset.show(100);
            }

            //count pdls
            long count = dataset.count();
            log.info("main dataset count : " + count);
            log.info(LoggingHelper.APP_MARKER, "main dataset count : " + count);

            // A repeated pdla_id would multiply rows in the pdla_gaz self-join, so the generators
            // need the deduplication above. Which duplicate row survives, and so which dates are
            // used, is not fixed.
            if (count > 0) {
                generatePdlGazTableLines(dataset);
                generateContratTableLines(dataset);
            } else {
                log.info("main dataset is empty");
            }

        }
        // Counts again as a separate job. A null source only logs a warning, and the method still
        // returns SUCCESS.
        if (dataset == null || dataset.count() <= 0)
            log.warn("empty dataset");

        getOutPutParams().put("dataset", getDatasetSource());
        log.info(LoggingHelper.FUNC_MARKER, "end process etl : " + getName());
        log.info(LoggingHelper.APP_MARKER, "end process etl : " + getName());
        return StatusEnum.SUCCESS;
    }

    /**
     * generate pdls' gaz table
     */
    private void generatePdlGazTableLines(Dataset dataset) {

        //init pdl_gaz line structure
        Dataset pdlaGaz = dataset.select("pdla_id", "event_type", "next_releve_date", "monthly_publication_date");
        log.info("init pdla gaz dataset");
        // Unlike the debug output in process(), this show() is unconditional and runs its own job,
        // printing the default 20 rows.
        pdlaGaz.show();
        // event_type is cast to int: 1 gives "1M", 2 gives "6M", and any other value, including
        // null, gives null because the inner when has no otherwise.
        pdlaGaz = pdlaGaz.withColumn("frequence_rlv",
                when(pdlaGaz.col("event_type").cast("int").equalTo(1), lit("1M"))
                        .otherwise(
                                when(pdlaGaz.col("event_type").cast("int").equalTo(2), lit("6M"))
                        )
        );
        // Picks the theoretical reading date by the same rule: type 1 takes next_releve_date, type
        // 2 takes monthly_publication_date, and others give null.
        pdlaGaz = pdlaGaz.withColumn("date_theoric_rlv",
                when(pdlaGaz.col("event_type").cast("int").equalTo(1), pdlaGaz.col("next_releve_date"))
                        .otherwise(
                                when(pdlaGaz.col("event_type").cast("int").equalTo(2), pdlaGaz.col("monthly_publication_date"))
                        )
        );
        pdlaGaz = pdlaGaz.withColumn("nombre_roue", lit(5));
        pdlaGaz = pdlaGaz.withColumn("nature_gaz", lit("79"));
        // The source columns are dropped only after both derived columns have been computed from
        // them.
        pdlaGaz = pdlaGaz.drop("event_type", "next_releve_date", "monthly_publication_date");

        //add pdl_id relation column
        Dataset withNumPdl = dataset.select("pdla_id");
        withNumPdl = withNumPdl.withColumnRenamed("pdla_id", "numero_pdl");
        // The inner self-join adds numero_pdl equal to pdla_id. With unique non-null ids the row
        // count is unchanged.
        pdlaGaz = pdlaGaz.join(withNumPdl, withNumPdl.col("numero_pdl").equalTo(pdlaGaz.col("pdla_id")), "inner");
        log.info("pdla gaz dataset after join");
        pdlaGaz.show();

        //count pdla_gaz
        long pdlaGazCount = pdlaGaz.count();
        log.info("spark will write " + pdlaGazCount + " rows in pdla_gaz table");
        log.info(LoggingHelper.APP_MARKER, "spark will write " + pdlaGazCount + " rows in pdla_gaz table");

        //write pdla_gaz data to cassandra
        pdlaGaz.write()
                .format("org.apache.spark.sql.cassandra")
                .option("keyspace", "grd")
                .option("table", "pdla_gaz")
                .mode(SaveMode.Append)
                .save();
        log.info("spark end generating PdlGazTable Lines");
    }

    /**
     * generate pdls' artificial contracts
     */
    private void generateContratTableLines(Dataset dataset) {

        //init contrat line structure
        Dataset contrats = dataset.select("pdla_id", "event_type", "next_releve_date", "monthly_publication_date");
        contrats = contrats.withColumn("end_date", lit(null));
        // start_date follows the same event_type rule as date_theoric_rlv, so a contract starts on
        // its pdl's theoretical reading date. Rows of other types get a null start_date and are
        // still written.
        contrats = contrats
                .withColumn("start_date",
                        when(contrats.col("event_type").cast("int").equalTo(1), contrats.col("next_releve_date"))
                                .otherwise(
                                        when(contrats.col("event_type").cast("int").equalTo(2), contrats.col("monthly_publication_date"))
                                )
                );
        contrats = contrats.withColumnRenamed("pdla_id", "pdl");
        // contrat_id copies pdl, giving one contract per pdl with the same id.
        contrats = contrats.withColumn("contrat_id", contrats.col("pdl"));
        contrats = contrats.withColumn("billing_cycle", lit("M"));
        contrats = contrats.withColumn("adif_recu", lit(false));
        contrats = contrats.drop("event_type", "next_releve_date", "monthly_publication_date");

        //count contrats
        long contratsCount = contrats.count();
        log.info("spark will write " + contratsCount + " rows in contrat table");
        log.info(LoggingHelper.APP_MARKER, "spark will write " + contratsCount + " rows in contrat table");

        //write contrats data to cassandra
        contrats.write()
                .format("org.apache.spark.sql.cassandra")
                .option("keyspace", "grd")
                .option("table", "contrat")
                .mode(SaveMode.Append)
                .save();
    }
}
