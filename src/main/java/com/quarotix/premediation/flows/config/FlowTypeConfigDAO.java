/*
 * Cassandra data access for flow type configurations, one instance per tenant keyspace: the mapper
 * serves keyed single-row operations and the accessor serves the full-table scan.
 */
package com.quarotix.premediation.flows.config;

import com.datastax.driver.mapping.Mapper;
import com.datastax.driver.mapping.Result;
import com.quarotix.premediation.model.FlowTypeConfig;
import com.quarotix.premediation.persistence.dao.AbstractDAO;
import com.quarotix.premediation.persistence.dao.CustomMappingManager;

public class FlowTypeConfigDAO implements AbstractDAO<FlowTypeConfig> {
	
	Mapper<FlowTypeConfig> mapper;
	
	FlowTypeConfigAccessor accessor;
	
	

	/**
	 * The tenant name is used directly as the keyspace for both driver handles.
	 */
	public FlowTypeConfigDAO(String tenant){
	    this.buildDAO(tenant);
	}

	@Override
	public void buildDAO(String keyspace) {
	    mapper = CustomMappingManager.getMapperInstance(FlowTypeConfig.class, keyspace);
	    accessor = (FlowTypeConfigAccessor) CustomMappingManager.getAccessorInstance(FlowTypeConfigAccessor.class, keyspace);
	}

	@Override
	public Result<FlowTypeConfig> getAll() {
		return accessor.getAll();
	}
	
	@Override
	public FlowTypeConfig get(FlowTypeConfig flowTypeConfig) {
		// Only the code of the argument is the key; the driver returns null when no row matches,
		// and FlowTypesConfigHelper passes that null on.
		return mapper.get(flowTypeConfig.getCode());
	}

	@Override
	public void save(FlowTypeConfig flowTypeConfig) {
		mapper.save(flowTypeConfig);
		
	}

	@Override
	public void update(FlowTypeConfig flowTypeConfig,Mapper.Option ...options) {
		// Options go to the mapper's save, so update is an upsert that creates the row if it is
		// missing.
		mapper.save(flowTypeConfig,options);
		
	}

	@Override
	public void delete(FlowTypeConfig flowTypeConfig) {
		mapper.delete(flowTypeConfig);
		
	}


	
	

}
