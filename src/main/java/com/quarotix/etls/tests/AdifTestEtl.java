/*
 * Seeds test rows from the step's source dataset into the pdla_gaz and contrat tables of the
 * Cassandra keyspace grd. process() drops rows with a null pdla_id and keeps one row per pdla_id.
 * Only when rows remain does it write one pdla_gaz row and then one contrat row per id, appending
 * to existing data. The step's "dataset" output is the unfiltered source, not the deduplicated
 * one.
 */
package com.quarotix.etls.tests;

import com.quarotix.etls.Etl;
import com.quarotix.etls.StatusEnum;
import com.quarotix.utils.LoggingHelper;

import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SaveMode;

import static org.apache.spark.sql.functions.add_months;
import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.lit;

/**
 * an ETL for import pdl test data
 */
public class AdifTestEtl extends Etl {

    public AdifTestEtl(String name, Map<String, Object> params) {
        super(name, params);
    }

    /**
     * generate pdl_gaz table lines and contrats table lines for each pdl
     */
    @Override
    public StatusEnum process() throws Exception {
        log.info("start process etl : " + getName());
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

            if (count > 0) {
                // The generators depend on the filtering above: the pdla_gaz self-join would emit
                // n×n rows for an id appearing n times (3 copies give 9 rows). dropDuplicates
                // keeps an arbitrary row per id, so the change_date used for a repeated id is not
                // fixed.
                generatePdlGazTableLines(dataset);
                generateContratTableLines(dataset);
            } else {
                log.info("main dataset is empty");
            }

        }
        // Recounts the filtered dataset as a second Spark job. With a null source it only logs a
        // warning and still returns SUCCESS.
        if (dataset == null || dataset.count() <= 0)
            log.warn("empty dataset");

        // Publishes the original source, including null and duplicate pdla_id rows, not the
        // filtered dataset.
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

        //add pdl_id relation column
        Dataset withNumPdl = dataset.select("pdla_id");
        withNumPdl = withNumPdl.withColumnRenamed("pdla_id", "numero_pdl");
        // The inner self-join on pdla_id only adds numero_pdl equal to pdla_id. With unique
        // non-null ids each row matches itself exactly once, so the row count is unchanged.
        pdlaGaz = pdlaGaz.join(withNumPdl, withNumPdl.col("numero_pdl").equalTo(pdlaGaz.col("pdla_id")), "inner");

        //count pdla_gaz
        long pdlaGazCount = pdlaGaz.count();
        // The count above runs the whole plan as its own job, and the write below computes it
        // again since nothing is cached.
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
        Dataset contrats = dataset.select("pdla_id", "change_date");
        // end_date is a null literal on every row, and start_date below is change_date moved back
        // one calendar month.
        contrats = contrats.withColumn("end_date", lit(null));
        contrats = contrats
                .withColumn("start_date",
                        add_months(
                                col("change_date")
                                , -1
                        )
                );
        contrats = contrats.withColumnRenamed("pdla_id", "pdl");
        // contrat_id copies pdl, so each contract's id is its pdl.
        contrats = contrats.withColumn("contrat_id", contrats.col("pdl"));
        contrats = contrats.withColumn("billing_cycle", lit("M"));
        contrats = contrats.withColumn("adif_recu", lit(false));
        contrats = contrats.drop("change_date");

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
