package com.quarotix.etls;

import com.google.common.base.Strings;

import groovy.lang.Binding;
import groovy.util.GroovyScriptEngine;

import java.io.File;
import java.util.Map;

import org.apache.spark.sql.Dataset;

/***
 * Allow to process the dataset using Groovy script.
 */
public class EtlScriptDS extends Etl {

	private String script;

	public EtlScriptDS(String name, Map<String, Object> params) {
		super(name, params);
	}

	/**
	 * Runs the Groovy script once over the whole dataset. An empty script throws. A null or empty
	 * source only logs a warning and still returns SUCCESS.
	 */
	@Override
	public StatusEnum process() throws Exception {
		Dataset source = getDatasetSource();

		if (!Strings.isNullOrEmpty(script)) {

			if (source != null) {

				// apply filters if exists
				if (!Strings.isNullOrEmpty(getFilters()))
					source = source.filter(getFilters());

				// operate the process only if the dataset is not empty
				if (source.count() > 0) {

					// The count() above runs a Spark job before the script is touched.
					processTheScript(source);
				} else {
					log.warn(getName() + " : dataset source is empty ");
				}
			} else {
				log.warn(getName() + " : dataset source is null");
			}
			// set the result
			getOutPutParams().putIfAbsent("dataset", getDatasetSource());
			return StatusEnum.SUCCESS;
		}
		throw new Exception(getName() + " : groovy script can not be null or empty ");
	}

	private void processTheScript(Dataset source) throws Exception {

		// create a temp groovy and evaluate it as a file
		File fileFromText = createGroovyTempFileFromText(this.script);
		GroovyScriptEngine engine = new GroovyScriptEngine(new String[] { fileFromText.getAbsolutePath() });
		// define some inputs to pass into the script.
		// Here the names must be match to input Param keys
		// in addition we defined dataset, output variables
		// must be defined in the script. dataset, output are the output declared
		// in Param inputs
		Binding binding = new Binding();
		// Every input param becomes a script variable under its key. "dataset" is bound
		// afterwards, so it replaces any input of that name.
		for (Map.Entry<String, Object> entry : getInputParams().entrySet()) {
			binding.setVariable(entry.getKey(), entry.getValue());
		}

		binding.setVariable("dataset", source);
		engine.run(fileFromText.getName(), binding);

		// A script variable "output" replaces the output params wholesale and must be a Map.
		if (binding.hasVariable("output")) {
			Map<String, Object> output = (Map<String, Object>) binding.getVariable("output");
			setOutPutParams(output);
		}

		// The script may reassign "dataset"; whatever it holds becomes the new source.
		if (binding.hasVariable("dataset")) {
			setDatasetSource((Dataset) binding.getVariable("dataset"));
		} else {
			log.warn("dataset variable not found in the script ");
		}
	}

	public void setScript(String script) {
		this.script = script;
	}

}
