/*
 * Static Spark Dataset utilities for pipeline steps: finding rows that share key columns,
 * excluding rows by a value list, adding literal columns, renaming columns, reformatting date
 * columns and parsing a StructType from JSON text. Each method returns a Dataset built by
 * transformations and leaves its input unchanged.
 */
package com.quarotix.premediation.helpers;

import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.date_format;
import static org.apache.spark.sql.functions.lit;
import static org.apache.spark.sql.functions.not;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;

public class DatasetHelpers implements Serializable {
	private static final long serialVersionUID = -3352541108428672869L;
	private static final String LEFT_ANTI = "left_anti";

	/**
     * Retourner la liste des duplicats par la colonne id
     * @param dataset
     * @param colNames
     * @param colId
     * @return
     */
    public static Dataset dsDuplicate(Dataset dataset, List<String> colNames, String colId) {
        Dataset dsNotDuplicate = null;
        Dataset dsDuplicate = null;
        // Returns null when dataset is null, colNames is null or empty, or colId is empty.
        if (dataset != null && CollectionUtils.isNotEmpty(colNames) && !"".equals(colId)) {
            dsNotDuplicate = dataset.dropDuplicates(colNames.toArray(new String[0]));
            // The left anti join keeps only rows of dataset whose colId value matches no row kept
            // by dropDuplicates.
            dsDuplicate = dataset.join(dsNotDuplicate, dataset.col(colId).equalTo(dsNotDuplicate.col(colId)), LEFT_ANTI);
        }
        return dsDuplicate;
    }

    public static Dataset isNotIn(Dataset dataset, String colName, Object[] colValues){
        if (dataset != null && colValues != null && !"".equals(colName)) {
        	// Rows whose colName value is null are dropped too, because isin yields null and where
        	// keeps only true.
        	dataset = dataset.where(not(col(colName).isin(colValues)));
        }
        return dataset;
    }
    
    public static Dataset addColumns(Dataset ds, Map<String, Map<String, String>> columnsToAdd) {
		for(Map.Entry<String, Map<String, String>> entry : columnsToAdd.entrySet()) {
			String key = entry.getKey();
			Map<String, String> typeValue = entry.getValue();
			Object value = typeValue.getOrDefault("value", null);
			// A column without a value entry becomes null of the given type; type defaults to
			// string, so {"src": {"value": "A"}} adds src = "A", and an existing column of that
			// name is replaced.
			String type = typeValue.getOrDefault("type", "string"); 

			ds = ds.withColumn(key, lit(value).cast(type));
		}
		return ds;
	}
    
    public static StructType createSchemaFromJson(Object schema) {
        // The schema argument must be a String, or the cast throws ClassCastException.
        return (StructType) StructType.fromJson((String) schema);
    }
    
    public static Dataset renameColumns(Dataset dataset, Map<String, String> names) {
        for(Map.Entry<String, String> entry : names.entrySet()) {
            String oldName = entry.getKey();
            String newName = entry.getValue();

            dataset = dataset.withColumnRenamed(oldName, newName);
        }
        return dataset;
    }
    
   	public static Dataset<Row> formatColumns(Dataset<Row> dataset, Map<String, List<String>> columns) {
       for(Map.Entry<String, List<String>> entry : columns.entrySet()) {
           String format = entry.getKey();
           List<String> cols = entry.getValue();
           for(String col : cols) {
        	   // Each map key is a date pattern applied to every listed column, replacing it with
        	   // text; {"yyyy-MM-dd": ["d"]} turns timestamp column d into year-month-day strings.
        	   dataset = dataset.withColumn(col, date_format(col(col), format));
           }
       }
		return dataset;
    }
}
