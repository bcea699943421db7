/*
 * Carries the state of one flow run between pipeline steps: the flow type configuration, the input
 * file, the tenant, the header and footer rows, the loaded Spark dataset and a mutable map of rule
 * results. Each field is set by one of two constructors or by its setter, and its getter returns
 * it unchanged.
 */
package com.quarotix.premediation.beans;

import com.quarotix.premediation.model.FlowTypeConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class FlowDetails {

	FlowTypeConfig flowTypeConfig;
	// headers and footers
	Map<String, List<Row>> flowPreProcessingData;
	String tenant;
	Dataset dataset;
	/**
	 * Only the three-argument constructor creates this map; after the four-argument constructor it
	 * stays null until setRulesRequestAndResponse is called.
	 */
	private Map<String, Object> rulesRequestAndResponse;
	File flowFile;
	
	

	/**
	 * Leaves tenant and rulesRequestAndResponse null.
	 */
	public FlowDetails(FlowTypeConfig flowTypeConfig, Map<String, List<Row>> flowPreProcessingData, Dataset dataset, File flowFile) {
		this.flowTypeConfig = flowTypeConfig;
		this.flowPreProcessingData = flowPreProcessingData;
		this.dataset = dataset;
		this.flowFile = flowFile;
	} 
	/**
	 * This is the constructor FlowProcessor uses. Both validation flags start true, so a check
	 * must set one to false to record a failure; the pre-processing data and dataset stay null
	 * until their setters run.
	 */
	public FlowDetails(FlowTypeConfig flowTypeConfig, File flowFile, String tenant) {
		this.flowTypeConfig = flowTypeConfig;
		this.flowFile = flowFile;
		this.tenant = tenant;
		rulesRequestAndResponse = new HashMap<>();
		rulesRequestAndResponse.put("basicValidationStatus", true);
		rulesRequestAndResponse.put("advancedValidationStatus", true);
	}
	/**
	 * @return the rulesRequestAndResponse
	 */
	public Map<String, Object> getRulesRequestAndResponse() {
		// Returns the map itself, so a caller's put changes this object's state.
		return rulesRequestAndResponse;
	}
	/**
	 * @param rulesRequestAndResponse the rulesRequestAndResponse to set
	 */
	public void setRulesRequestAndResponse(Map<String, Object> rulesRequestAndResponse) {
		this.rulesRequestAndResponse = rulesRequestAndResponse;
	}
	public FlowTypeConfig getFlowTypeConfig() {
		return flowTypeConfig;
	}
	public void setFlowTypeConfig(FlowTypeConfig flowTypeConfig) {
		this.flowTypeConfig = flowTypeConfig;
	}

	public Map<String, List<Row>> getFlowPreProcessingData() {
		return flowPreProcessingData;
	}
	public void setFlowPreProcessingData(Map<String, List<Row>> flowPreProcessingData) {
		this.flowPreProcessingData = flowPreProcessingData;
	}

	public Dataset getDataset() {
		return dataset;
	}
	public void setDataset(Dataset dataset) {
		this.dataset = dataset;
	}

	public File getFlowFile() {
		return flowFile;
	}
	public void setFlowFile(File flowFile) {
		this.flowFile = flowFile;
	}
	public String getTenant() {
		return tenant;
	}
	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

}
