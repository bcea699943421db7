/*
 * Loads the job configuration, reads the tenant, code, optional date, endpoint URL and
 * credentials, sets up logging, and runs EstimatedRlvGenerator once. Missing optional keys fall
 * back to the constants. A blank tenant, URL, username or password only logs an error and skips
 * the run. Any exception is logged, the appenders are closed, and the JVM exits with status 1.
 */
package com.quarotix.premediation.estimated.rlv;

import static com.quarotix.premediation.estimated.rlv.EstimatedRlvConstants.*;

import com.quarotix.premediation.entry.Main;
import com.quarotix.utils.LoggingHelper;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EstimatedRlvGeneratorLauncher {

	private static Logger logger = LogManager.getRootLogger();
	
	/**
	 * args : {
	 *  "app.name": "Opencell Pre Mediation Soft",
	 *   "code": "RLV_GENERATOR",
	 *   "tenant": "grd",
	 *   "estimatrice.url" : "http://estimatrice.example/opencell/inbound/grd/Estimatrice"
	 *   #(optional)#   "rlv.date" :   "", //yyyy-MM-dd
	 *   "spark.master": "local",
	 *   "cassandra.server": "localhost",
	 *   "cassandra.port": "9042"
	 *}
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	public static void main(String[] args) {
		try {
			logger.info("Loading input args");
			Map<String, Object> config = Main.loadArgs(args);
			
			logger.info("getting main arguments to process the pipeline");
			// Each value is cast to String; a non-string value throws ClassCastException, which
			// the catch below handles.
			String code = (String) config.get("code");
			String tenant = (String) config.get("tenant");
			// The empty default makes the generator use today's date.
			String rlv_date = (String) config.getOrDefault("rlv.date", "");
			String restUrl = (String) config.getOrDefault("estimatrice.url", ESTIMATRICE_URL);
			String ocUsername = (String) config.getOrDefault("oc.username", OC_DEFAULT_USERNAME);
			String ocPassword = (String) config.getOrDefault("oc.password", OC_DEFAULT_PASSWORD);
			
			logger.info("init logging appenders");
			// Logging setup needs the tenant and code, so it runs after they are read and before
			// the generator starts.
			LoggingHelper.buildLog(Level.INFO, config, tenant, code);
			
			if (StringUtils.isNoneBlank(tenant, restUrl, ocUsername, ocPassword)) {
				
			EstimatedRlvGenerator estimatedRlvGenerator = new EstimatedRlvGenerator(tenant, rlv_date, restUrl, ocUsername, ocPassword);
			estimatedRlvGenerator.process();
			}else {
				logger.error("Error ! Parms tenant or restUrl Cannot be empty");
			}
			// Appenders are closed here on the normal path and in the catch block on failure.
			LoggingHelper.closeAppenders();

		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			LoggingHelper.closeAppenders();
			System.exit(1);
		}
	}

}
