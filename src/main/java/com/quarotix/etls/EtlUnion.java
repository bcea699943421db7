/*
 * Unions the step's current dataset (left) with one loaded by an EtlLoad from the same input
 * parameters and filters (right). Each side is reshaped by its own add, drop and rename keys, and
 * the right side is reordered to the left side's columns. The union then replaces the source and
 * becomes the "dataset" output.
 */
package com.quarotix.etls;

import com.quarotix.premediation.helpers.DatasetHelpers;
import com.quarotix.utils.LoggingHelper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;

import scala.collection.JavaConversions;

public class EtlUnion extends Etl {
    public EtlUnion(String name, Map<String, Object> params) {
        super(name, params);
    }

    @Override
    public StatusEnum process() throws Exception {
        if (getDatasetSource() != null) {
            EtlLoad etlLoad = new EtlLoad("etl-load-right-ds", getInputParams());
            etlLoad.setFilters(getFilters());
            etlLoad.process();
            Dataset rightDataset = etlLoad.getDatasetSource();
            Dataset leftDataset = getDatasetSource();
            leftDataset = datasetEnrichment(leftDataset, "columns.to.add.left", "columns.to.drop.left", "columns.to.rename.left");
            rightDataset = datasetEnrichment(rightDataset, "columns.to.add.right", "columns.to.drop.right", "columns.to.rename.right");
            // align the right dataset's columns on the left dataset's column order
            List<Column> columns = Stream.of(leftDataset.columns()).map(Column::new).collect(Collectors.toList());
            // Spark's union pairs columns by position, so the select above is what aligns them.
            // Every left column must exist on the right after enrichment, and any extra right
            // columns are discarded.
            Dataset dataset = leftDataset.union(rightDataset.select(JavaConversions.asScalaBuffer(columns)));
            getOutPutParams().put("dataset", dataset);
            setDatasetSource(dataset);
            log.debug(LoggingHelper.APP_MARKER, "union done successfully");
            getOutPutParams().putIfAbsent("dataset", getDatasetSource());
            log.info("EtlUnion end process");
            return StatusEnum.SUCCESS;
        }
        throw new Exception(" the left dataset must not be null");
    }

    /**
     * Runs add, then drop, then rename, so a later step can target a column added earlier. An
     * absent key skips its step.
     */
    private Dataset datasetEnrichment(Dataset dataset, String toAdd, String toDrop, String toRename) {
        if (getInputParams().containsKey(toAdd)) {
            dataset = DatasetHelpers.addColumns(dataset, (Map) getInputParams().get(toAdd));
        }

        if (getInputParams().containsKey(toDrop)) {
            String columnsToDrop = (String) getInputParams().get(toDrop);
            // Names are split on commas without trimming, so "a, b" gives " b", which Spark's drop
            // ignores as an unknown column.
            dataset = dataset.drop(columnsToDrop.split(","));
        }

        if (getInputParams().containsKey(toRename)) {
            dataset = DatasetHelpers.renameColumns(dataset, (Map) getInputParams().get(toRename));

        }
        return dataset;
    }
}
