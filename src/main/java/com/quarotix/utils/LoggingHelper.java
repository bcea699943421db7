/*
 * Reconfigures the root logger of Log4j 2 at run time. buildLog removes the root's current
 * appenders, attaches a console appender and a file appender for the tenant and code, both with
 * one pattern, and then sets the level. closeAppenders stops the root's appenders at the end of a
 * run. Callers tag messages with the two exported markers, and the pattern prints the marker in
 * brackets.
 */
package com.quarotix.utils;

import java.io.File;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Sets the root logger's level and its appenders for one run: the console and a log file per
 * tenant and flow code.
 */
public abstract class LoggingHelper {

	public static final Marker APP_MARKER = MarkerManager.getMarker("APP");
	public static final Marker FUNC_MARKER = MarkerManager.getMarker("FUNC");

	/**
	 * %notEmpty prints the marker part only when a marker is set: an INFO message logged with
	 * APP_MARKER shows "INFO  [APP] text", and one with no marker shows no brackets.
	 */
	private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss} %-5level %notEmpty{[%marker] }%msg%n%throwable";

	/**
	 * The log file is logs/<tenant>/<code>.log in the working directory.
	 */
	public static void buildLog(Level level, Map<String, Object> config, String tenant, String code) {
		// getContext(false) gives the current context, and the cast needs it to be a Log4j core
		// LoggerContext.
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = context.getConfiguration();
		LoggerConfig root = configuration.getRootLogger();
		// Clearing the appenders first means a second buildLog call stops writing to the previous
		// run's file and adds no second console output.
		for (String name : root.getAppenders().keySet()) {
			root.removeAppender(name);
		}
		PatternLayout layout = PatternLayout.newBuilder().withConfiguration(configuration).withPattern(PATTERN).build();
		// For example, tenant grd and code J4TREAT give logs/grd/J4TREAT.log, relative to the
		// working directory.
		File logFile = new File(new File("logs", tenant), code + ".log");
		Appender console = ConsoleAppender.newBuilder().setName("console").setLayout(layout).build();
		// The file appender is named tenant_code, such as grd_J4TREAT.
		Appender file = FileAppender.newBuilder().setName(tenant + "_" + code).withFileName(logFile.getPath())
				.setLayout(layout).build();
		// Each appender is started before it is registered and attached to the root, so it is
		// ready for the first event.
		for (Appender appender : new Appender[] { console, file }) {
			appender.start();
			configuration.addAppender(appender);
			root.addAppender(appender, null, null);
		}
		root.setLevel(level);
		// updateLoggers pushes the changed root configuration to the existing loggers, which would
		// otherwise keep their old level and appenders.
		context.updateLoggers();
	}

	public static void closeAppenders() {
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		LoggerConfig root = context.getConfiguration().getRootLogger();
		// This only stops the appenders and leaves them attached to the root, so file logging
		// needs another buildLog call.
		for (Appender appender : root.getAppenders().values()) {
			appender.stop();
		}
	}
}
