/*
 * Rewrites the dataset one row at a time with a Groovy script inside a Spark map. For each row,
 * the script text goes to a temporary file and runs with the input params and a "row" variable
 * bound. The value the script leaves in "row" becomes the output row. Output rows are encoded with
 * the schema given by setSchema, or else the source schema, so the script's rows must match it.
 * The result is persisted and published as output and source.
 */
package com.quarotix.etls;

import com.google.common.base.Strings;

import groovy.lang.Binding;
import groovy.util.GroovyScriptEngine;

import java.io.File;
import java.util.Map;

import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.encoders.RowEncoder;
import org.apache.spark.sql.types.StructType;

/**
 * Allow to process the dataset row by row using Groovy script.
 */
public class EtlScriptRow extends Etl {

	private String script;
	private StructType schema;

	public EtlScriptRow(String name, Map<String, Object> params) {
		super(name, params);
	}

	@Override
	public StatusEnum process() throws Exception {
		Dataset dataset = getDatasetSource();

		if (!Strings.isNullOrEmpty(script)) {

			// count() runs a Spark job; a null or empty dataset skips the transformation but still
			// returns SUCCESS.
			if (dataset != null && dataset.count() > 0) {

				// Without an explicit schema, output rows are assumed to keep the input layout.
				if (schema == null) {
					this.schema = dataset.schema();
				}
				dataset = applyTransformation(dataset);

				// Persisting caches the mapped rows so later steps do not run the script again for
				// each row.
				dataset = dataset.persist();
				getOutPutParams().put("dataset", dataset);
				setDatasetSource(dataset);
			} else {
				log.warn(" dataset source is null or empty ");
			}

			getOutPutParams().putIfAbsent("dataset", getDatasetSource());
			return StatusEnum.SUCCESS;

		}
		throw new Exception(" Script can not be null or empty ");

	}

	/**
	 * The lambda uses instance members (script, input params), so Spark ships this object to the
	 * executors with the task.
	 */
	private Dataset applyTransformation(Dataset<Row> dataset) {

		// apply the transformation using Spark MapFunction
		dataset = dataset.map((MapFunction<Row, Row>) row -> {
			// create a temp groovy and evaluate it as a file
			File fileFromText = createGroovyTempFileFromText(script);
			// A new temp file, engine and binding are created for every row, so no script state
			// carries over between rows.
			GroovyScriptEngine engine = new GroovyScriptEngine(new String[] { fileFromText.getAbsolutePath() });
			Binding binding = new Binding();
			for (Map.Entry<String, Object> entry : getInputParams().entrySet()) {
				binding.setVariable(entry.getKey(), entry.getValue());
			}

			// Bound after the input params, so it replaces any input param that is also named
			// "row".
			binding.setVariable("row", row);
			engine.run(fileFromText.getName(), binding);

			if (binding.hasVariable("row")) {
				return (Row) binding.getVariable("row");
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
