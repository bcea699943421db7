/*
 * Command-line entry of the pre-mediation job. It parses a JSON argument into a config map, checks
 * code, tenant and mode, sets up logging, lists and sorts the input files whose names contain the
 * code, and drives one FlowProcessor through them. In LOADING mode each file gets its own pipeline
 * run; in TREATMENT mode a single run happens without a file. File names carry a CAD, a timestamp
 * and a sequence at fixed underscore-separated positions, and these set the processing order. Any
 * failure ends in logging, closed appenders and exit status 1.
 */
package com.quarotix.premediation.entry;

import static com.quarotix.utils.LoggingHelper.APP_MARKER;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarotix.premediation.beans.FileDetails;
import com.quarotix.utils.LoggingHelper;
import com.quarotix.utils.PropertiesHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Main {

	private static Logger logger = LogManager.getRootLogger();

	/**
	 * Every exception is logged, then the appenders are closed and the JVM exits with status 1.
	 */
	public static void main(String[] args) {
		try {
			// Only args[0] is read; a value under code, tenant or mode that is not a string fails
			// the cast and takes the exit path.
			Map<String, Object> config = loadArgs(args);
			String code = (String) config.getOrDefault("code", "");
			String tenant = (String) config.getOrDefault("tenant", "");
			String mode = (String) config.getOrDefault("mode", "");
			// A missing inputs directory becomes an empty path, which retrieveFilesToProcess then
			// checks like any other path.
			String inputsDir = Optional.ofNullable((String) config.get("inputs.directory")).orElse("");
			String level = (String) Optional.ofNullable(config.get("logger.level")).orElse(Level.INFO.name());
			// isNoneBlank is true only when all three values are non-blank, so one blank value is
			// enough to throw, and this happens before logging is configured.
			if (!StringUtils.isNoneBlank(code, tenant, mode)) {
				throw new Exception(
						String.format("Error ! Flux Code [%s], tenant [%s], mode(LOADING OR TREATMENT) [%s] cannot be empty.", code,
								tenant, mode));
			}
			LoggingHelper.buildLog(Level.valueOf(level), config, tenant, code);

			print("Opencell Pre-mediation JOB START");
			// Files are listed in every mode, though only LOADING uses them.
			List<FileDetails> files = retrieveFilesToProcess(code, inputsDir);
			processFiles(config, code, tenant, files, mode);
			LoggingHelper.closeAppenders();
		} catch (Exception e) {
			logger.error(e);
			logger.error("Caused by", e.getCause());
			LoggingHelper.closeAppenders();
			System.exit(1);
		}

	}

	/**
	 * @param config
	 * @param code
	 * @param tenant
	 * @param files
	 * @param mode
	 * @throws Exception
	 */
	private static void processFiles(Map<String, Object> config, String code, String tenant, List<FileDetails> files,
			String mode) throws Exception {

		// One processor, and so one Cassandra connection and Spark session, serves all files of
		// the run.
		FlowProcessor flowProcessor = new FlowProcessor(code, tenant);
		try {
			if ("LOADING".equalsIgnoreCase(mode)) {
				if (!files.isEmpty()) {
					// Files run in sorted order. An exception from one file leaves the loop, so
					// later files are not processed, and it reaches main after the finally block.
					for (FileDetails fileDetails : files) {

						logger.info("The file " + fileDetails.getFileName() + " will be processed");

						flowProcessor.setFlowFile(fileDetails.getFile());
						flowProcessor.setConfig(config);
						flowProcessor.createPipeLine(mode);

						logger.info("End processing file " + fileDetails.getFileName());
					}
				} else {
					logger.error(APP_MARKER, String.format("Treatment mode is %s but no file to process ", mode));
				}
			} else if ("TREATMENT".equalsIgnoreCase(mode)) {
				logger.info("Processing treatment pipeline for " + code);
				flowProcessor.setConfig(config);
				flowProcessor.createPipeLine(mode);
				logger.info(APP_MARKER, "End processing treatment pipeline for " + code);
			} else
				logger.error(APP_MARKER,
						String.format("Treatment mode [key : mode = %s ] is absent, Authorized values [%s, %s] ", mode, "LOADING", "TREATMENT"));
		} finally {
			// Reached after every branch, including an unknown mode and a failing pipeline.
			flowProcessor.closeCassandraAndSparkSessions();
		}
		// Reached only when no exception escaped.
		print("Opencell Pre-mediation JOB END");
	}

	private static void print(String s) {
		// Banner lines are 150 characters long; the text line is 30 '=', 15 spaces, the text, 15
		// spaces and then 60 '='.
		String repeatTop = StringUtils.repeat('=', 150);
		String repeatNearText = StringUtils.repeat('=', 30);
		String repeatSpaceNearText = StringUtils.repeat(' ', 15);
		logger.info(APP_MARKER, repeatTop);
		logger.info(APP_MARKER, repeatTop);
		logger.info(APP_MARKER, repeatNearText + repeatSpaceNearText + s + repeatSpaceNearText + repeatNearText
				+ repeatNearText);
		logger.info(APP_MARKER, repeatTop);
		logger.info(APP_MARKER, repeatTop);
	}

	/**
	 * @param code
	 * @param inputsDir
	 */
	public static List<FileDetails> retrieveFilesToProcess(String code, String inputsDir) {

		List<FileDetails> filesList = new ArrayList<>();
		File inputs = new File(inputsDir);
		if (inputs.exists()) {
			// listFiles returns null for a non-directory or an I/O error, and that case is handled
			// like an empty directory.
			File[] listOfFiles = inputs.listFiles();
			if (listOfFiles != null && listOfFiles.length > 0) {
				filesList = extractFileDetails(code, listOfFiles);
				if (!filesList.isEmpty()) {
					// sort files
					// A name without CAD or date part sorts after the names that have one.
					Comparator<FileDetails> comparing = Comparator.comparing(FileDetails::getCad, Comparator.nullsLast(Comparator.<String>naturalOrder()))
							.thenComparing(FileDetails::getDate, Comparator.nullsLast(Comparator.<Date>naturalOrder())).thenComparing(FileDetails::getSequence);
					// For example, files with CAD A and CAD B sort A first; two files with the
					// same CAD and date are ordered by sequence, with 0 for a missing sequence.
					filesList.sort(comparing);
				} else {
					logger.warn(APP_MARKER,
							 "Warning ! no file to process for " + code + " flux");
				}
			} else {
				logger.error(APP_MARKER, String.format("Error ! Inputs directory [%s] is empty", inputsDir));
			}
		} else {
			logger.error(APP_MARKER, String.format("Error ! Inputs directory [%s] doesn't exists", inputsDir));
		}
		// Empty rather than null in every failure case, so processFiles can call isEmpty directly.
		return filesList;
	}

	/**
	 * @param code
	 * @param listOfFiles
	 */
	private static List<FileDetails> extractFileDetails(String code, File[] listOfFiles) {
		List<FileDetails> filesList = new ArrayList<>();
		for (File file : listOfFiles) {
			String fileName = file.getName();
			// Matching is a case-insensitive substring test, so any entry whose name contains the
			// code is taken, directories included.
			if (fileName.toLowerCase().contains(code.toLowerCase())) {
				try {
					// name parts split on '_': [4] CAD, [5] date yyyyMMddHHmm, [6] sequence
					fileName = FilenameUtils.removeExtension(fileName);
					String[] nameParts = fileName.split("_");
					// Each extractor tolerates missing or malformed parts, so a name with fewer
					// parts still yields a FileDetails with null or 0 values.
					String cadStr = extractCADStringFromFileName(nameParts);
					Date publicDate = extractDateFromFileName(nameParts);
					int fileSequence = extractFileSequenceFromFileName(nameParts);
					// The FileDetails keeps the extension-less name, while the File keeps the real
					// one.
					filesList.add(new FileDetails(cadStr, publicDate, fileSequence, file, fileName));
				} catch (Exception e) {
					logger.error(APP_MARKER, "File name format not correct : " + fileName + " cause :"
							+ e.getLocalizedMessage());
				}
			}
		}
		return filesList;
	}

	/**
	 * @param fileNameParts
	 * @return
	 */
	private static int extractFileSequenceFromFileName(String[] fileNameParts) {
		try {
			// A missing or non-numeric seventh part gives 0, which sorts before any positive
			// sequence.
			return Integer.parseInt(fileNameParts[6]);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * @param fileNameParts
	 * @return
	 */
	private static Date extractDateFromFileName(String[] fileNameParts) {
		try {
			// A new formatter is built for each call. SimpleDateFormat is lenient by default, so
			// out-of-range fields roll over instead of failing; any error gives null, which sorts
			// last.
			return new SimpleDateFormat("yyyyMMddHHmm").parse(fileNameParts[5]);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @param fileNameParts
	 * @return
	 */
	private static String extractCADStringFromFileName(String[] fileNameParts) {
		try {
			// A name with fewer than five parts gives null, which sorts the file after all files
			// that have a CAD.
			return fileNameParts[4];
		} catch (Exception e) {
			return null;
		}
	}

	public static Map<String, Object> loadArgs(String[] args) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// A JSON object such as {"code":"X","tenant":"T","mode":"LOADING"} yields a map with those
		// three keys, while malformed text or a JSON array makes readValue throw.
		if (args.length > 0) {

			// parse the first argument as a JSON string
			Map<String, Object> config = mapper.readValue(args[0], new TypeReference<Map<String, Object>>() {
			});

			// An empty object {} is rejected here.
			if (config.keySet().isEmpty()) {
				throw new Exception(" parameters not found ");
			}

			// PropertiesHelper receives the full map before main sees it.
			PropertiesHelper.init(config);

			return config;
		} else {

			throw new Exception("Arguments is obligatory ");
		}
	}

}
