/*
 * Seeds test rows into the pdla_gaz and contrat tables of the Cassandra keyspace grd, with
 * contract start dates chosen by fee_type. process() removes null pdla_id rows and keeps one row
 * per id. If any remain, it appends pdla_gaz rows and then contract rows. pdla_gaz gets one row
 * per id, while contracts are written only where a start date is found. The "dataset" output is
 * the unfiltered source.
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
 */
public class FpreTestEtl extends Etl {

    public FpreTestEtl(String name, Map<String, Object> params) {
        super(name, params);
    }

    /**
     * generate pdl_gaz table lines and contrats table lines for each pdl
     */
    @Override
    public StatusEnum process() throws Exception {
        log.info(LoggingHelper.APP_MARKER, "start process etl : " + getName());
        Dataset dataset = getDatasetSource();
        if (dataset != null) {

            //filter null pdls
            dataset = dataset.filter("pdla_id is not null");

            //remove duplicated pdla_id
            dataset = dataset.dropDuplicates("pdla_id");

            //count pdls
            long count = dataset.count();
            log.info("main dataset count : " + count);
            log.info(LoggingHelper.APP_MARKER, "main dataset count : " + count);

            // Deduplication matters here mainly for contracts: which row survives for a repeated
            // pdla_id, and so its fee_type and dates, is not fixed.
            if (count > 0) {
                generatePdlGazTableLines(dataset);
                generateContratTableLines(dataset);
            } else {
                log.info("main dataset is empty");
            }

        }
        // A second count runs as its own job. A null source only logs a warning, and SUCCESS is
        // still returned.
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
        Dataset pdlaGaz = dataset.select("pdla_id");
        pdlaGaz = pdlaGaz.withColumn("frequence_rlv", lit("1M"));
        pdlaGaz = pdlaGaz.withColumn("nombre_roue", lit(5));
        pdlaGaz = pdlaGaz.withColumn("nature_gaz", lit("79"));
        // numero_pdl is copied straight from pdla_id, so no self-join is needed and the row count
        // equals the number of distinct ids.
        pdlaGaz = pdlaGaz.withColumn("numero_pdl", pdlaGaz.col("pdla_id"));

        //count pdla_gaz
        long pdlaGazCount = pdlaGaz.count();
        // The count runs the plan once and the write below runs it again, as nothing is cached.
        log.info("spark will write " + pdlaGazCount + " rows in pdla_gaz table");
        log.info(LoggingHelper.APP_MARKER, "spark will write " + pdlaGazCount + " rows in pdla_gaz table");

        //write pdla_gaz data to cassandra
        pdlaGaz.write()
                .format("org.apache.spark.sql.cassandra")
                .option("keyspace", "grd")
                .option("table", "pdla_gaz")
                .mode(SaveMode.Append)
                .save();
    }

    /**
     * generate pdls' artificial contracts
     */
    private void generateContratTableLines(Dataset dataset) {

        //init contrat line structure
        Dataset contrats = dataset.select("pdla_id", "fee_type", "date_service", "period_start_date");
        // fee_type "P" takes date_service and "R" takes period_start_date. Any other value, or
        // null, leaves start_date null.
        contrats = contrats
                .withColumn("start_date",
                        when(contrats.col("fee_type").cast("string").equalTo("P"), contrats.col("date_service"))
                                .otherwise(
                                        when(contrats.col("fee_type").cast("string").equalTo("R"), contrats.col("period_start_date"))
                                )
                );
        contrats = contrats.withColumnRenamed("pdla_id", "pdl");
        contrats = contrats.withColumn("end_date", lit(null));
        // Each contract's id is its pdl.
        contrats = contrats.withColumn("contrat_id", contrats.col("pdl"));
        contrats = contrats.withColumn("billing_cycle", lit("M"));
        contrats = contrats.withColumn("adif_recu", lit(false));
        // Rows without a start_date are removed, including P or R rows whose chosen date is null.
        // For three pdls with fee_type P, R and X, pdla_gaz gets three rows but contrat gets only
        // two.
        contrats = contrats.filter("start_date is not null").drop("fee_type", "date_service", "period_start_date");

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
