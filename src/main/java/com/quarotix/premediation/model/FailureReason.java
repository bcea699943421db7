/*
 * The driver's object mapper maps this class to the failure_reason user type, reading and writing
 * code and message through the bean getters and setters.
 */
package com.quarotix.premediation.model;

import com.datastax.driver.mapping.annotations.UDT;

/**
 * The failure_reason user type of file_processing_status.
 */
@UDT(name = "failure_reason")
public class FailureReason {

	private String code;
	private String message;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
