/*
 * Cassandra data access for file processing status records in one keyspace. The constructor calls
 * buildDAO, which wires a mapper for single-row work keyed by code and an accessor for the
 * full-table query. Calling buildDAO again replaces both handles, pointing the object at another
 * keyspace.
 */
package com.quarotix.premediation.flows.config;

import com.datastax.driver.mapping.Mapper;
import com.datastax.driver.mapping.Result;
import com.quarotix.premediation.model.FileProcessingStatus;
import com.quarotix.premediation.persistence.dao.AbstractDAO;
import com.quarotix.premediation.persistence.dao.CustomMappingManager;

public class FileProcessingStatusDAO implements AbstractDAO<FileProcessingStatus> {

	Mapper<FileProcessingStatus> mapper;
	
	FlowProcessingStatusAccessor  accessor;
	
	
	@Override
	public void buildDAO(String keyspace) {
		mapper = CustomMappingManager.getMapperInstance(FileProcessingStatus.class, keyspace);		
		accessor = (FlowProcessingStatusAccessor) CustomMappingManager.getAccessorInstance(FlowProcessingStatusAccessor.class, keyspace);
	}

	public FileProcessingStatusDAO(String keyspace){
	    buildDAO(keyspace);
    }
	@Override
	public Result<FileProcessingStatus> getAll() {
		return accessor.getAll();
	}
	
	@Override
	public FileProcessingStatus get(FileProcessingStatus fileProcessingStatus) {
		// Only the code of the argument is used as the key; the mapper returns null when no row
		// has that code.
		return mapper.get(fileProcessingStatus.getCode());
	}
	
	public FileProcessingStatus getByCode(String code){
	    return mapper.get(code);
    }
	@Override
	public void save(FileProcessingStatus fileProcessingStatus) {
		mapper.save(fileProcessingStatus);
		
	}

	@Override
	public void update(FileProcessingStatus fileProcessingStatus,Mapper.Option ...options) {
		// Same upsert as save, with driver options such as TTL, timestamp or consistency passed
		// through to the mapper.
		mapper.save(fileProcessingStatus,options);
		
	}

	@Override
	public void delete(FileProcessingStatus fileProcessingStatus) {
		mapper.delete(fileProcessingStatus);
		
	}
	
	
	

}
