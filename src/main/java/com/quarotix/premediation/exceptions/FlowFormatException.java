/*
 * Checked exception whose constructor logs the unrecognised flow format configuration at fatal
 * level on the root logger, with no exception message.
 */
package com.quarotix.premediation.exceptions;

import com.quarotix.premediation.model.FlowTypeConfig;

import org.apache.logging.log4j.LogManager;

public class FlowFormatException extends Exception {

  private static final long serialVersionUID = 1L;

  public FlowFormatException(FlowTypeConfig fileType) {
    LogManager.getRootLogger().fatal("unknown flow format : " + fileType);
  }

  
}
