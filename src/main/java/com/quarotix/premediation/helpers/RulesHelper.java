/*
 * Validates incoming flow files and records the outcome of processing in the tenant's Cassandra
 * keyspace. validateBasicRules checks that the file exists. For xml flows it replaces that result
 * with validation against the XSD text held in the flow type configuration, which is first written
 * to a temporary file. recordProceededAndFailedFiles then marks the flow type's status row as
 * processed, storing the file name, a sequence number parsed from that name and the current time.
 */
package com.quarotix.premediation.helpers;

import com.google.common.collect.Maps;
import com.quarotix.premediation.beans.FlowDetails;
import com.quarotix.premediation.flows.config.FileProcessingStatusDAO;
import com.quarotix.premediation.model.FileProcessingStatus;
import com.quarotix.premediation.model.FlowTypeConfig;
import com.quarotix.utils.LoggingHelper;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RulesHelper implements Serializable {

	private static final long serialVersionUID = 1L;
	
	static FileProcessingStatusDAO processingDAO;
	// encapsulation de log4j
	private static Logger log = LogManager.getRootLogger();
	private static RulesHelper instance;
	
	/**
	 * Insertion-ordered map held per instance; getMap hands out the live map, so changes made by
	 * one caller are seen by every other holder.
	 */
	private Map<String, Object> map = Maps.newLinkedHashMap();


	public static boolean validateBasicRules(FlowDetails flowDetails) {
		File flowFile = flowDetails.getFlowFile();
		boolean success = false;
		if (flowFile != null && flowFile.exists() && flowFile.isFile()) {
			success = true;
		}
		
		FlowTypeConfig flowTypeConfig = flowDetails.getFlowTypeConfig();
		// For an xml flow the existence check is discarded and only the XSD result counts.
		if (flowTypeConfig.getFileType().equalsIgnoreCase("xml")) {
			success = validateXMLFileAgainstXSD(flowFile, flowTypeConfig);
		}
    
		return success;
	}
	

	private static boolean validateXMLFileAgainstXSD(File flowFile, FlowTypeConfig flowTypeConfig) {
		File tmpXSDFile = null;
		try {
			// The XSD text is written to tmp.xsd in the flow file's directory, because the schema
			// is loaded from that file.
			tmpXSDFile = new File(flowFile.getParentFile(), "tmp.xsd");

			try (PrintWriter out = new PrintWriter(tmpXSDFile)) {
				out.println(flowTypeConfig.getXsd());
			}

			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// newSchema throws SAXException on an invalid XSD, and the catch below turns that into
			// false.
			Schema schema = factory.newSchema(new StreamSource(tmpXSDFile));
			Validator validator = schema.newValidator();
			// the flow file must not pull in external DTDs or schemas
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			validator.validate(new StreamSource(flowFile));
			// The temporary schema is deleted here on success and in the catch on failure.
			tmpXSDFile.delete();
			return true;
		} catch (Exception ex) {
			log.error(LoggingHelper.APP_MARKER, "XSD validation failed for " + flowFile.getName(), ex);
			if (tmpXSDFile != null && tmpXSDFile.exists()) {
				tmpXSDFile.delete();
			}
			return false;
		}
	}
	
	/**
	 * Save the file processing status as processed for the particular flow type 
	 */
	public static void recordProceededAndFailedFiles(FlowDetails flowDetails) {
		try {
			FlowTypeConfig flowTypeConfig = flowDetails.getFlowTypeConfig();
			String code = flowTypeConfig.getCode();
			Boolean isForTest = flowTypeConfig.isForTest();// means that we won't update this flowtype in file_processing_status
			// Runs only when isForTest is exactly false; a null flag skips the update just as true
			// does.
			if (Boolean.FALSE.equals(isForTest)) {
				String fileType = flowTypeConfig.getFileType();
				FileProcessingStatusDAO processingDAO = new FileProcessingStatusDAO(flowDetails.getTenant());
				// The status row is looked up by the flow type code alone, so each recorded file
				// overwrites the same row's fields.
				FileProcessingStatus processingStatus = processingDAO.getByCode(code);
				if (processingStatus != null) {
					processingStatus.setStatus(FileProcessingStatus.ProcessingStatus.PROCESSED.toString());
					File flowFile = flowDetails.getFlowFile();
					if(flowFile != null) {
						String fileName = flowFile.getName();
						processingStatus.setFileName(fileName);
						try {
							fileName = FilenameUtils.removeExtension(fileName);
							// Takes the seventh underscore-separated part of the name without its
							// extension; for example, a_b_c_d_e_f_42.csv gives 42. With fewer
							// parts only the sequence is left as it was.
							Long sequenceNumber = Long.parseLong(fileName.split("_")[6]);
							processingStatus.setFileSeq(sequenceNumber);
						}catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
							log.error(LoggingHelper.APP_MARKER,"can't update a fileSequence number in table file_processing_status for this file name "+ fileName);
							log.error(LoggingHelper.APP_MARKER,"Cuased by "+e.getMessage());
						}
					}
					// The creation date is reset to now on every record, so it reflects the last
					// processed file.
					processingStatus.setCreationDate(new Date());
					// update without options is a plain mapper save of the whole row.
					processingDAO.update(processingStatus);
				} else {
					log.error(LoggingHelper.APP_MARKER,
							String.format("FileProcess not found for code %s and filetype %s ", code, fileType));
				}
			}
		} catch (Exception e) {
		    // Any failure, including a missing flow type configuration, is logged and swallowed,
		    // so callers never see an exception.
		    log.fatal(e.getMessage(), e);
		}
	}

	public Map<String, Object> getMap() {
		return map;
	}

}
