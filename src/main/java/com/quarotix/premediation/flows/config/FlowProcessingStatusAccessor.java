/*
 * Driver mapper accessor whose one query returns every row of file_processing_status, mapped into
 * FileProcessingStatus objects as the result is iterated.
 */
package com.quarotix.premediation.flows.config;

import com.datastax.driver.mapping.Result;
import com.datastax.driver.mapping.annotations.Accessor;
import com.datastax.driver.mapping.annotations.Query;
import com.quarotix.premediation.model.FileProcessingStatus;

@Accessor
public interface FlowProcessingStatusAccessor {

	@Query("SELECT * FROM file_processing_status")
	Result<FileProcessingStatus> getAll();
	
}
