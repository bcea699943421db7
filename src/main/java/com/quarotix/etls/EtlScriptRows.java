/*
 * Expands each row of the dataset into zero or more rows with a Groovy script inside a Spark
 * flatMap. For each input row, the script runs from a temporary file with the input params, the
 * "row" and an empty "rows" list bound. Every Row the script adds to "rows" becomes an output row.
 * The output schema is chosen in this order: a "schema" input param, then setSchema, then the
 * source schema. The persisted result is written to the output "dataset".
 */
package com.quarotix.etls;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.quarotix.premediation.helpers.DatasetHelpers;

import groovy.lang.Binding;
import groovy.util.GroovyScriptEngine;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.encoders.RowEncoder;
import org.apache.spark.sql.types.StructType;

/**
 * Allow to process the dataset row by row using Groovy script.
 */
public class EtlScriptRows extends Etl {

	private String script;
	private StructType schema;

	public EtlScriptRows(String name, Map<String, Object> params) {
		super(name, params);
	}

	@Override
	public StatusEnum process() throws Exception {
		Dataset dataset = getDatasetSource();

		if (!Strings.isNullOrEmpty(script)) {

			// Only null is checked here; an empty dataset still goes through flatMap and yields no
			// rows.
			if (dataset != null) {

				if (schema == null) {
					this.schema = dataset.schema();
				}
				// Overrides both setSchema and the source schema: a "schema" entry is parsed by
				// DatasetHelpers.createSchemaFromJson and always wins.
				if (getInputParams().containsKey("schema")) {
					this.schema = DatasetHelpers.createSchemaFromJson(getInputParams().get("schema"));
				}

				// Each output Row must fit the schema chosen above, because it is the encoder's
				// schema.
				dataset = applyTransformation(dataset);

				dataset = dataset.persist();
				getOutPutParams().put("dataset", dataset);
			} else {
				log.warn(" dataset source is null or empty ");
			}

			getOutPutParams().putIfAbsent("dataset", getDatasetSource());
			return StatusEnum.SUCCESS;

		}
		throw new Exception(" Script can not be null or empty ");
	}

	private Dataset applyTransformation(Dataset<Row> dataset) {

		// apply the transformation using Spark flatMapFunction
		dataset = dataset.flatMap((FlatMapFunction<Row, Row>) row -> {

			// create a temp groovy and evaluate it as a file
			File fromText = createGroovyTempFileFromText(script);
			GroovyScriptEngine engine = new GroovyScriptEngine(new String[] { fromText.getAbsolutePath() });
			Binding binding = new Binding();
			// Input params are bound first, so the "row" and "rows" bindings below override any
			// params with those names.
			for (Map.Entry<String, Object> entry : getInputParams().entrySet()) {
				binding.setVariable(entry.getKey(), entry.getValue());
			}

			binding.setVariable("row", row);
			// A fresh list for each input row: adding two rows turns one input into two outputs,
			// and adding none drops the row.
			List<Row> rows = Lists.newArrayList();
			binding.setVariable("rows", rows);
			engine.run(fromText.getName(), binding);

			if (binding.hasVariable("rows")) {

				// The script may also replace "rows" with another list, as long as it holds Rows.
				return ((List<Row>) binding.getVariable("rows")).iterator();
			} else {
				log.warn("output row variable not found");
				return null;
			}
		}, RowEncoder.apply(schema));

		return dataset;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public void setSchema(StructType schema) {
		this.schema = schema;
	}

}
