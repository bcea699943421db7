/*
 * Checked exception whose constructor logs the unrecognised flow type configuration at fatal level
 * on the root logger; getMessage stays null.
 */
package com.quarotix.premediation.exceptions;

import com.quarotix.premediation.model.FlowTypeConfig;

import org.apache.logging.log4j.LogManager;

public class FlowTypeException extends Exception {

  private static final long serialVersionUID = 1L;

  public FlowTypeException(FlowTypeConfig flowsType) {
    LogManager.getRootLogger().fatal("unknown flow type : " + flowsType);
  }

  
}
