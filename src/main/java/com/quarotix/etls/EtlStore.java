/*
 * Appends the dataset source to a Cassandra table. head(1) checks emptiness cheaply, then filters,
 * dropped columns and prefix or suffix removal on column names reshape the data. The rows are
 * counted and saved with the step's options, unless this is a reject dataset with saving turned
 * off. The output "dataset" is always set to the original dataset source, not the reshaped one.
 */
package com.quarotix.etls;

import com.google.common.base.Strings;
import com.quarotix.utils.LoggingHelper;

import java.util.Map;
import java.util.Optional;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SaveMode;

public class EtlStore extends Etl {

	public EtlStore(String name, Map<String, Object> params) {
		super(name, params);
	}

	@Override
	public StatusEnum process() throws Exception {
		Dataset dataset = getDatasetSource();
		// head(1) tests emptiness by fetching at most one row. No dataset counts as empty.
		int length = dataset == null ? 0 : ((Object[]) dataset.head(1)).length;
		if (length > 0) {
			// display the content of the dataset
			if (log.isDebugEnabled())
				dataset.show(100, false);
			// apply filters
			if (!Strings.isNullOrEmpty(getFilters()))
				dataset = dataset.where(getFilters());
			// Column names come from a comma split without trimming.
			if (!Strings.isNullOrEmpty(getColumnsToDrop()))
				dataset = dataset.drop(getColumnsToDrop().split(","));

			// renameColumns removes every occurrence of the text in a name, not only at the edges:
			// with "r_", "r_a_r_b" becomes "a_b".
			if (getInputParams().containsKey("remove.prefix")) {
				dataset = renameColumns(dataset, "remove.prefix");
			}
			if (getInputParams().containsKey("remove.suffix")) {
				dataset = renameColumns(dataset, "remove.suffix");
			}
			// Counted after filtering; if the filters remove every row, nothing is saved and no
			// warning is logged.
			long count = dataset.count();
			if (count > 0) {

				// "is.reject" must be a Boolean; a reject dataset is saved unless
				// "save.in.Rejects.Table" is explicitly false, since a missing key defaults to
				// true.
				if ((Boolean) getInputParams().getOrDefault("is.reject", false)) {
					if ((Boolean) Optional.ofNullable(getInputParams().get("save.in.Rejects.Table")).orElse(true)) {

						saveDatasetToTable(dataset);
					} else {
						log.warn("the record in the table is disabled");
					}
				} else {
					saveDatasetToTable(dataset);
				}

				log.info(LoggingHelper.APP_MARKER,
						String.format("%S : Saved the content of the dataset [%s] as the specified table ", getName(),
								count));
			}

		} else {
			log.warn("empty dataset");
		}
		getOutPutParams().put("dataset", getDatasetSource());
		return StatusEnum.SUCCESS;
	}

	private void saveDatasetToTable(Dataset dataset) {
		// The Cassandra connector reads the target keyspace and table from the options set through
		// setOptions; Append adds rows without overwriting the table.
		dataset.write().format("org.apache.spark.sql.cassandra").options(getOptions()).mode(SaveMode.Append).save();
	}

	private Dataset renameColumns(Dataset dataset, String text) {

		String textToRemove = (String) getInputParams().get(text);
		for (String col : dataset.columns()) {
			String newColName = col.replace(textToRemove, "");
			dataset = dataset.withColumnRenamed(col, newColName);
		}
		return dataset;
	}

}
