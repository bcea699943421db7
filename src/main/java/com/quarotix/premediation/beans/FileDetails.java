/*
 * Holds one flow file together with the CAD, date and sequence taken from its name. The
 * constructor sets every field and the class has no setters, so a built instance is only read
 * through its getters.
 */
package com.quarotix.premediation.beans;

import java.io.File;
import java.util.Date;

/**
 * A flow file with the CAD, date and sequence read from its name.
 */
public class FileDetails {

	private String cad;
	private Date date;
	private int sequence;
	private File file;
	private String fileName;

	public FileDetails(String cad, Date date, int sequence, File file, String fileName) {
		this.cad = cad;
		this.date = date;
		this.sequence = sequence;
		this.file = file;
		this.fileName = fileName;
	}

	public String getCad() {
		return cad;
	}

	public Date getDate() {
		return date;
	}

	public int getSequence() {
		return sequence;
	}

	public File getFile() {
		return file;
	}

	public String getFileName() {
		return fileName;
	}
}
