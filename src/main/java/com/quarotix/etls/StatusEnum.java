/*
 * Outcome of an ETL's process(); every process() in these ETLs returns SUCCESS.
 */
package com.quarotix.etls;

public enum StatusEnum {
    SUCCESS,
    FAILED
}
