/*
 * Driver mapper accessor whose one query reads the whole flow_types_config table as FlowTypeConfig
 * objects, with no filter or ordering.
 */
package com.quarotix.premediation.flows.config;

import com.datastax.driver.mapping.Result;
import com.datastax.driver.mapping.annotations.Accessor;
import com.datastax.driver.mapping.annotations.Query;
import com.quarotix.premediation.model.FlowTypeConfig;

@Accessor
public interface FlowTypeConfigAccessor {

	@Query("SELECT * FROM flow_types_config")
	Result<FlowTypeConfig> getAll();
	
}
