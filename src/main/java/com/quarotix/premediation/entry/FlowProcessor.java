/*
 * Runs one flow pipeline for a code and tenant, using the Cassandra connection and Spark session
 * obtained in the constructor. Callers set the flow file and the config map through the setters
 * and then call createPipeLine. That method looks up the flow type config, validates and loads the
 * file through Spark when one exists, parses the process JSON and hands it with a parameter map to
 * EtlHelpers. In LOADING mode the file is then moved to an OK or KO directory depending on
 * success, and closeCassandraAndSparkSessions ends the instance's use.
 */
package com.quarotix.premediation.entry;

import static com.quarotix.utils.LoggingHelper.APP_MARKER;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.quarotix.etls.EtlHelpers;
import com.quarotix.premediation.beans.FlowDetails;
import com.quarotix.premediation.helpers.FlowTypesConfigHelper;
import com.quarotix.premediation.helpers.RulesHelper;
import com.quarotix.premediation.helpers.SparkHelper;
import com.quarotix.premediation.model.FlowTypeConfig;
import com.quarotix.premediation.persistance.CassandraConnection;
import com.quarotix.utils.ParamBean;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

public class FlowProcessor implements Serializable {

	private static final long serialVersionUID = 1L;
	private CassandraConnection cassandraConnection = null;
	private SparkSession sparkSession = null;
	private Logger log = LogManager.getRootLogger();
	private String code;
	private String tenant;
	private File flowFile;

	private Map<String, Object> config;

	/**
	 * The same Cassandra connection and Spark session serve every createPipeLine call on this
	 * instance until closeCassandraAndSparkSessions runs.
	 */
	public FlowProcessor(String code, String tenant) {

		this.code = code;
		this.tenant = tenant;

		log.info(APP_MARKER, "Connecting to Cassandra Database");
		cassandraConnection = CassandraConnection.getInstance();
		log.info(APP_MARKER, "Init Spark Session");
		sparkSession = SparkHelper.getSparkDatabaseSession();
	}



	public void createPipeLine(String treatmentMode) throws Exception {

		try {
			// get flow type config
			FlowTypeConfig flowTypeConfig = FlowTypesConfigHelper.findFlowTypeConfigByCode(code, tenant);
			Map<String, Object> additionalParams = new HashMap<>();
			if (flowTypeConfig != null) {
				// Built from the current flowFile field, which is null unless setFlowFile was
				// called.
				FlowDetails flowDetails = new FlowDetails(flowTypeConfig, flowFile, tenant);

				// load flow config parameters
				Map<String, Map<String, Map<String, String>>> properties = ParamBean
						.getInstance(flowTypeConfig).getProperties();

				// dataset to process
				Map<String, List<Row>> flowPreProcessingData = null;
				// Without an input file the ETL receives an empty data frame rather than null.
				Dataset dataset = sparkSession.emptyDataFrame();

				// A missing file falls into the else branch instead of failing; in LOADING mode
				// the move step still runs on it, and the move failure is only logged.
				if (flowFile != null && flowFile.exists()) { // LOADING MODE
					// step 1: Basic Validation Pure Java
					log.info(APP_MARKER, "Validating Rules Step 1 (Pure Java)");
					// Basic rules run before any Spark load, so Spark never reads a rejected file;
					// the exception reaches the catch block, which sends the file to KO in LOADING
					// mode.
					if (!RulesHelper.validateBasicRules(flowDetails)) {
						throw new Exception("the file " + flowFile.getName() + " does not pass the basic rules");
					}

					// step 2: load headers, footers and content with Spark
					log.info(APP_MARKER, "Loading Flow pre processing data (headers & footers...)");
					flowPreProcessingData = SparkHelper.loadFlowPreProcessingData(flowDetails, sparkSession);
					log.info(APP_MARKER, "Loading flow content by Spark");
					dataset = SparkHelper.loadFlowContent(flowDetails, sparkSession, properties);

					additionalParams.put("processed.file", flowFile.getName());
					additionalParams.put("file.is.present", flowFile.exists());
				} else {
					// pipeline execution without an input file
					additionalParams.put("file.is.present", false);
					additionalParams.put("processed.file", "file not found");
				}

				String json = flowTypeConfig.getProcess();

				// Checked after loading, so a flow with no process JSON still has its file loaded
				// before it fails.
				if (Strings.isNullOrEmpty(json)) {
					throw new Exception(
							"json process not found in the flow_type_config table for " + flowTypeConfig.getFileType());
				}

				log.info(APP_MARKER, "prepare params");

				ObjectMapper mapper = new ObjectMapper();
				Map<String, Object> map = mapper.readValue(json, new TypeReference<Map<String, Object>>() {
				});

				additionalParams.put("basicValidationStatus", true);
				additionalParams.put("advancedValidationStatus", true);
				additionalParams.put("headersAndfooters", flowPreProcessingData);
				additionalParams.put("user", "SPARK");
				additionalParams.put("spark", sparkSession);
				additionalParams.put("param_config", properties);
				additionalParams.put("tenant", tenant);
				// Added last, so any key in the command-line config overrides a key set above,
				// such as tenant; setConfig must have been called first, since a null config makes
				// putAll throw.
				additionalParams.putAll(config);

				// Goes into the parsed process map, not additionalParams, and replaces any dataset
				// key the JSON itself held.
				map.put("dataset", dataset);

				// show prints the first rows and starts a Spark job, so it runs only at debug
				// level.
				if (log.isDebugEnabled()) {
					dataset.show(false);
				}
				log.info(APP_MARKER, "create etls and execute the main etl");
				EtlHelpers.createClassAndInitFromJson(map, additionalParams);

				log.info(APP_MARKER, "update the file processing status table");
				// Reached only when the ETL returned without throwing.
				RulesHelper.recordProceededAndFailedFiles(flowDetails);

				if ("LOADING".equalsIgnoreCase(treatmentMode) && flowFile != null) {
					// The default is computed even when directory.ok is set; for a file inside
					// directory in, the default is in/OK.
					String destination = (String) config.getOrDefault("directory.ok", flowFile.getParent()+"/OK");
					moveProcessedFilesToPath(flowFile, destination);
				}
			}
		} catch (Exception e) {
			// Logs the wrapped cause when there is one, so errors raised inside the loaders or the
			// ETL show their root message.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			log.error(APP_MARKER, "Caused by : " + cause.getMessage(), cause);
			if ("LOADING".equalsIgnoreCase(treatmentMode) && flowFile != null) {
				String destination = (String) config.getOrDefault("directory.ko", flowFile.getParent()+"/KO");
				moveProcessedFilesToPath(flowFile, destination);
			}

			// Rethrown wrapped so the caller stops; processFiles in Main then skips the remaining
			// files.
			throw new Exception(e);
		}
	}

	/**
	 * Creates the destination directory if needed and moves the file into it under the same name,
	 * overwriting an existing file there. Every failure is logged and swallowed, so a failed move
	 * never changes the pipeline result.
	 */
	private void moveProcessedFilesToPath(File flowFile, String path) {
		log.info(APP_MARKER, "moving file to " + path);
		Path source = Paths.get(flowFile.toURI());
		Path target = Paths.get(path);

		try {
			if (!target.toFile().exists()) {
				target.toFile().mkdirs();
			}
			target = Paths.get(new File(path, flowFile.getName()).toURI());
			Path moved = Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
			// Checks that the target exists after the move before logging success.
			if (moved.toFile().exists()) {
				log.error(APP_MARKER, "File renamed and moved successfully");
			} else {
				log.error(APP_MARKER, "Failed to move the file :" + path);
			}
		} catch (Exception e) {
			log.error(APP_MARKER, "Failed to move the file :" + path, e);
		}
	}

	/**
	 * Closes Cassandra first; the Spark session is closed only if it was created.
	 */
	void closeCassandraAndSparkSessions() {

		cassandraConnection.closeSession();

		if (sparkSession != null)
			sparkSession.close();
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public void setFlowFile(File flowFile) {
		this.flowFile = flowFile;
	}

	public String getTenant() {
		return tenant;
	}

	public void setConfig(Map<String, Object> config) {
		this.config = config;
	}

	public String getCode() {
		return code;
	}
}
