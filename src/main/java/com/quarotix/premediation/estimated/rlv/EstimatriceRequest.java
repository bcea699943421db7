/*
 * Request body sent to the estimation endpoint: the meter point id, the car value and the period
 * bounds as date strings. The generator builds one from each joined row, and RestHelper posts it
 * with the JSON content type.
 */
package com.quarotix.premediation.estimated.rlv;

import java.io.Serializable;
import java.sql.Date;

public class EstimatriceRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String pdl;

	private String car;

	/**
	 * Stored already formatted, so the setters take raw strings that skip the constructor's Date
	 * formatting.
	 */
	private String estimationStart;

	private String estimationEnd;

	/**
	 * Leaves every field null.
	 */
	public EstimatriceRequest() {

	}

	/**
	 * Both dates must be non-null, since toString would throw; the generator checks this before
	 * building a request. java.sql.Date.toString gives yyyy-MM-dd.
	 */
	public EstimatriceRequest(String pdl, String car, Date estimationStart, Date estimationEnd) {
		this.pdl = pdl;
		this.car = car;
		this.estimationStart = estimationStart.toString();
		this.estimationEnd = estimationEnd.toString();
	}

	public String getPdl() {
		return pdl;
	}

	public void setPdl(String pdl) {
		this.pdl = pdl;
	}

	public String getCar() {
		return car;
	}

	public void setCar(String car) {
		this.car = car;
	}

	public String getEstimationStart() {
		return estimationStart;
	}

	public void setEstimationStart(String estimationStart) {
		this.estimationStart = estimationStart;
	}

	public String getEstimationEnd() {
		return estimationEnd;
	}

	public void setEstimationEnd(String estimationEnd) {
		this.estimationEnd = estimationEnd;
	}
	
	@Override
	public String toString() {
		// Used in the generator's debug log.
		return "pdl : "+pdl+" car : "+car+" estimationStart : "+estimationStart+" estimationEnd "+estimationEnd;
	}

}
