/*
 * Holds the estimation endpoint's reply: a status, a message, the meter point and the estimated
 * period with volume, energy and end index. RestHelper reads it from the HTTP body, and isValid
 * decides whether the generator uses it. The generator converts the dates to java.sql.Date and the
 * numeric text to Long. Dates are read with Jackson's jsr310 LocalDateDeserializer and written by
 * the nested serializer.
 */
package com.quarotix.premediation.estimated.rlv;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;

import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class EstimatriceResponse implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	private String statut;
	
	private String message;
	
	private String pdl;
	
	private LocalDate startDate;
	
	private LocalDate endDate;
	
	/**
	 * Quantities are kept as text; the generator parses them with Long.valueOf, so a decimal value
	 * makes that row fail.
	 */
	private String consumption;
	
	private String consumptionKWh;
	
	private String endIndex;
	
	private String estimationOrigin;

	public EstimatriceResponse(String statut, String message, String pdl, LocalDate startDate, LocalDate endDate, String consumption, String consumptionKWh, String endIndex, String estimationOrigin) {
		this.statut = statut;
		this.message = message;
		this.pdl = pdl;
		this.startDate = startDate;
		this.endDate = endDate;
		this.consumption = consumption;
		this.consumptionKWh = consumptionKWh;
		this.endIndex = endIndex;
		this.estimationOrigin = estimationOrigin;
	}

	/**
	 * No-argument constructor that lets Jackson create the object before calling the setters.
	 */
	public EstimatriceResponse() {

	}
	
	/**
	 * Needs a non-null statut and a message other than exactly "error"; for example, statut OK
	 * with message "error" is invalid, and a null statut is invalid whatever the message. The
	 * statut value itself is not checked.
	 */
	public boolean isValid() {
		return statut != null && !"error".equals(message);
	}
	
	@Override
	public String toString() {
		return "pdl : "+pdl+" startDate : "+startDate+" endDate : "+endDate+" consumption "+consumption+" consumptionKWh : "+consumptionKWh+" endIndex : "+endIndex+" estimationOrigin : "+estimationOrigin+" statut : "+statut+" message : "+message;
	}

	public String getStatut() {
		return statut;
	}

	public void setStatut(String statut) {
		this.statut = statut;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public String getPdl() {
		return pdl;
	}

	public void setPdl(String pdl) {
		this.pdl = pdl;
	}

	/**
	 * Writes the date as yyyy-MM-dd text instead of Jackson's default LocalDate form.
	 */
	@JsonSerialize(using = LocalDateSerializer.class)
	public LocalDate getStartDate() {
		return startDate;
	}

	/**
	 * Parses the ISO form yyyy-MM-dd with the jsr310 module's deserializer.
	 */
	@JsonDeserialize(using = LocalDateDeserializer.class)
	public void setStartDate(LocalDate startDate) {
		this.startDate = startDate;
	}
	
	@JsonSerialize(using = LocalDateSerializer.class)
	public LocalDate getEndDate() {
		return endDate;
	}

	@JsonDeserialize(using = LocalDateDeserializer.class)
	public void setEndDate(LocalDate endDate) {
		this.endDate = endDate;
	}

	public String getConsumption() {
		return consumption;
	}

	public void setConsumption(String consumptionM3) {
		this.consumption = consumptionM3;
	}

	public String getConsumptionKWh() {
		return consumptionKWh;
	}

	public void setConsumptionKWh(String consumptionKWh) {
		this.consumptionKWh = consumptionKWh;
	}

	public String getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(String endIndex) {
		this.endIndex = endIndex;
	}

	public String getEstimationOrigin() {
		return estimationOrigin;
	}

	public void setEstimationOrigin(String estimationOrigin) {
		this.estimationOrigin = estimationOrigin;
	}
	
     /**
      * Bound through the getter annotations and shared by both date fields.
      */
     static class LocalDateSerializer extends StdSerializer<LocalDate> {
        public LocalDateSerializer() {
            super(LocalDate.class);
        }


        @Override
        public void serialize(LocalDate value, JsonGenerator jgen, SerializerProvider sprovider) throws IOException {
        	// Formats with DATE_FORMAT, so the month and day are zero-padded to two digits.
        	jgen.writeString(DateTimeFormatter.ofPattern(DATE_FORMAT).format(value));
        }
    }
}
