/*
 * The driver maps this entity to one file_processing_status row per flow code. The row records the
 * last file name, its sequence, the creation date, a status string and an embedded failure reason,
 * and @Column maps fields whose names differ from their snake_case columns.
 */
package com.quarotix.premediation.model;

import com.datastax.driver.mapping.annotations.Column;
import com.datastax.driver.mapping.annotations.Frozen;
import com.datastax.driver.mapping.annotations.PartitionKey;
import com.datastax.driver.mapping.annotations.Table;

import java.util.Date;

/**
 * A row of the tenant's file_processing_status table: the last file processed for a flow code.
 */
@Table(name = "file_processing_status")
public class FileProcessingStatus {

	/**
	 * The status field is a plain String, so the text stored for this enum is its name, PROCESSED,
	 * the only constant it has.
	 */
	public enum ProcessingStatus {
		PROCESSED
	}

	/**
	 * The code alone is the partition key, so saving again for the same code overwrites that
	 * code's single row.
	 */
	@PartitionKey
	private String code;
	private String status;
	@Column(name = "file_name")
	private String fileName;
	@Column(name = "file_seq")
	private Long fileSeq;
	@Column(name = "creation_date")
	private Date creationDate;
	/**
	 * The column is a frozen failure_reason value, so its code and message are written and
	 * replaced together as one unit.
	 */
	@Frozen
	@Column(name = "failure_reason")
	private FailureReason failureReason;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Long getFileSeq() {
		return fileSeq;
	}

	public void setFileSeq(Long fileSeq) {
		this.fileSeq = fileSeq;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public FailureReason getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(FailureReason failureReason) {
		this.failureReason = failureReason;
	}
}
