/*
 * Provides the base of a step in a chain of Spark processing steps. Each subclass implements
 * process(), reading its settings from inputParams and its data from datasetSource, and writing
 * results into outPutParams. chain() runs process() and, only on SUCCESS, callNext() hands this
 * step's outputs to each successor in turn. The output map is shared state: each successor's
 * outputs are merged back into it, so later successors see what earlier ones produced. Filters,
 * options and the next list must be set before chain() is called.
 */
package com.quarotix.etls;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.quarotix.utils.LoggingHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.spark.sql.Dataset;

public abstract class Etl implements Serializable{

	/**
	 * Successors, run in list order by callNext; it starts as an empty list, so a step with no
	 * successors ends the chain.
	 */
	private List<Etl> next;
	/**
	 * Holds the map passed to the constructor, not a copy; appendParams and the subclasses write
	 * into it.
	 */
	private Map<String,Object> inputParams;
	/**
	 * Keys read by callNext: OUTPUT_KEY, DATASET_KEY, and a successor's name mapped to extra
	 * params for that successor.
	 */
	private Map outPutParams;
	private String name ;
	private Dataset datasetSource;
	private String filters;
	private String columnsToDrop ;
	private Map<String, String> options;
	private boolean executeTransformations ;
	/**
	 * Static, so it is shared by all subclasses and is not serialized with a step.
	 */
	protected static final Logger log = LogManager.getRootLogger();

	public Etl(String name,Map<String,Object> params){
		this.inputParams = params;
		this.name = name;
		this.next = Lists.newLinkedList();
		outPutParams = Maps.newLinkedHashMap();
	}

	/**
	 * Only a SUCCESS result lets chain() go on to the successors.
	 */
	protected abstract StatusEnum process() throws Exception;

	// Runs every following etl, feeding it the dataset (or its named output) and the extra params produced so far
	public void callNext() throws Exception{
		// This is the step's own output map, not a copy. For next = [A, B] where A puts
		// DATASET_KEY, B is given A's dataset unless OUTPUT_KEY is present.
		Map params = getOutPutParams();
		for (Etl etl : next) {
			log.info(LoggingHelper.APP_MARKER, etl.getName()+" is called");
			// OUTPUT_KEY takes priority over DATASET_KEY. A Map value gives each successor the
			// dataset stored under its own name, or null if there is none; any other value is
			// shared by all successors.
			if(params.containsKey(EtlConstants.OUTPUT_KEY)){
				Object output = params.get(EtlConstants.OUTPUT_KEY);
				if(output instanceof Map){
					etl.setDatasetSource((Dataset) ((Map)output).get(etl.getName()));
				}else{
					etl.setDatasetSource((Dataset) output);
				}		
			}else if(params.containsKey(EtlConstants.DATASET_KEY)){
				// If neither key is present, the successor keeps whatever dataset it already had.
				etl.setDatasetSource((Dataset) params.get(EtlConstants.DATASET_KEY));
			}
			// Extra params stored under the successor's name overwrite entries with the same keys
			// in its input params.
			Map additionalParams= (Map) params.getOrDefault(etl.getName(), Maps.newLinkedHashMap());
			if(!additionalParams.isEmpty()){
				etl.appendParams(additionalParams);
			}

			// Calls process(), not chain(), so a successor's own next list is not run from here,
			// and its returned status is ignored.
			etl.process();
			params.putAll(etl.getOutPutParams());
		}
	}


	/**
	 * The finish message is logged whether or not the successors ran.
	 */
	public void chain() throws Exception {
		StatusEnum status = process();
		if(StatusEnum.SUCCESS.equals(status)){
			callNext();
		}
		log.debug(LoggingHelper.APP_MARKER,String.format("the method %s.chain is finished with success",getName()));
	}
	
	/**
	 * Mutates the existing input map and returns that same map.
	 */
	public Map appendParams(Map additionalParams) {
		this.inputParams.putAll(additionalParams);
		return this.inputParams;
	}
	
	protected File createGroovyTempFileFromText(String script) throws IOException{
		// Creates the file in the default temp directory, with the current time in milliseconds in
		// its prefix, and deletes it when the JVM exits.
		Path path = Files.createTempFile("file_"+new Date().getTime(),".groovy");
        File file = path.toFile();
        Files.write(path, script.getBytes(StandardCharsets.UTF_8));
        file.deleteOnExit();
        
        return file;
	}

	public void setNext(List<Etl> next) {
		this.next = next;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, Object> getInputParams() {
		return inputParams;
	}

	public void setInputParams(Map<String, Object> inputParams) {
		this.inputParams = inputParams;
	}

	public Map getOutPutParams() {
		return outPutParams;
	}

	public void setOutPutParams(Map outPutParams) {
		this.outPutParams = outPutParams;
	}

	public String getName() {
		return name;
	}

	public Dataset getDatasetSource() {
		return datasetSource;
	}

	public void setDatasetSource(Dataset datasetSource) {
		this.datasetSource = datasetSource;
	}

	public String getFilters() {
		return filters;
	}

	public void setFilters(String filters) {
		this.filters = filters;
	}

	public Map<String, String> getOptions() {
		return options;
	}

	public void setOptions(Map<String, String> options) {
		this.options = options;
	}

	public String getColumnsToDrop() {
		// Trims surrounding whitespace; a null value is returned as null.
		return columnsToDrop != null?columnsToDrop.trim():columnsToDrop;
	}

	public void setColumnsToDrop(String columnsToDrop) {
		this.columnsToDrop = columnsToDrop;
	}

	
}
