/*
 * The driver maps this entity to a flow_types_config row keyed by flow code. The row tells how a
 * flow's files are read (file type, header and footer line counts, Spark schema JSON, XML row tag
 * and XSD) and holds the process JSON that chains the flow's ETL steps. The tests insert rows with
 * the csv and xml file types and a process string.
 */
package com.quarotix.premediation.model;

import com.datastax.driver.mapping.annotations.Column;
import com.datastax.driver.mapping.annotations.PartitionKey;
import com.datastax.driver.mapping.annotations.Table;

/**
 * A row of the tenant's flow_types_config table: how a flow's files are read and the process JSON
 * of its ETL chain.
 */
@Table(name = "flow_types_config")
public class FlowTypeConfig {

	@PartitionKey
	private String code;
	private String parent;
	@Column(name = "file_type")
	private String fileType;
	/**
	 * The header and footer line counts are stored as text, such as the tests' '1', so readers
	 * must parse them before use.
	 */
	@Column(name = "header_lines")
	private String headerLines;
	@Column(name = "footer_lines")
	private String footerLines;
	@Column(name = "schema_struct")
	private String schemaStruct;
	@Column(name = "row_tag")
	private String rowTag;
	private String xsd;
	/**
	 * This is the JSON of the ETL chain, with className, etl-name, inputs and nexts keys as the
	 * tests write it.
	 */
	private String process;
	@Column(name = "for_test")
	private Boolean forTest;

	/**
	 * The driver mapper builds instances through this no-argument constructor and then fills the
	 * columns.
	 */
	public FlowTypeConfig() {
	}

	public FlowTypeConfig(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getHeaderLines() {
		return headerLines;
	}

	public void setHeaderLines(String headerLines) {
		this.headerLines = headerLines;
	}

	public String getFooterLines() {
		return footerLines;
	}

	public void setFooterLines(String footerLines) {
		this.footerLines = footerLines;
	}

	public String getSchemaStruct() {
		return schemaStruct;
	}

	public void setSchemaStruct(String schemaStruct) {
		this.schemaStruct = schemaStruct;
	}

	public String getRowTag() {
		return rowTag;
	}

	public void setRowTag(String rowTag) {
		this.rowTag = rowTag;
	}

	public String getXsd() {
		return xsd;
	}

	public void setXsd(String xsd) {
		this.xsd = xsd;
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	/**
	 * The getter returns the boxed value, which is null when the for_test column is unset, so
	 * unboxing it straight into a boolean would throw.
	 */
	public Boolean isForTest() {
		return forTest;
	}

	public void setForTest(Boolean forTest) {
		this.forTest = forTest;
	}

	@Override
	public String toString() {
		// The text shows only the code and the file type and leaves out the long schema, XSD and
		// process values.
		return "FlowTypeConfig [code=" + code + ", fileType=" + fileType + "]";
	}
}
