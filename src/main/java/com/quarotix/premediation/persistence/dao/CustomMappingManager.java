package com.quarotix.premediation.persistence.dao;

import com.datastax.driver.core.Session;
import com.datastax.driver.mapping.Mapper;
import com.datastax.driver.mapping.MappingManager;
import com.quarotix.premediation.model.FailureReason;
import com.quarotix.premediation.model.FileProcessingStatus;
import com.quarotix.premediation.persistance.CassandraConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * A Custom CustomMappingManager class which manages the different instances of mapping managers,
 * mappers and accessors that could be used by different parts of the application.
 *
 */
public abstract class CustomMappingManager {
	
	/**
	 * private variables that holds the different instances of mappings managers, by keyspace.
	 */
	private static Map<String, Map<Class, MappingManager>> mappingManagersInstancesByKeyspaces;
	
	/**
	 * a map that contains the different instances of mapers, by class.
	 */
	private static Map<Class<?>, Mapper> mappersInstances;
	
	/**
	 * a map that contains the different instances of java.cassandra accessors, by class.
	 */
	private static Map<Class<?>, Object> accessorsInstances;
	
	/**
	 * Every call runs "use <keyspace>" on the shared session and builds a new MappingManager. The
	 * new manager is kept only when no manager is cached yet for this keyspace and class;
	 * otherwise the cached one is returned.
	 */
	public static MappingManager getMappingManagerInstance(Class clazz, String keyspace) {
		final Session session = CassandraConnection.getInstance().getSession();
		session.execute("use " + keyspace);
		MappingManager mappingManager = new MappingManager(session);
		if(mappingManagersInstancesByKeyspaces == null) {
			mappingManagersInstancesByKeyspaces = new HashMap<>();
		}
		// Storing null makes the lookup below return null, which creates the per-class map for a
		// new keyspace.
		if(!mappingManagersInstancesByKeyspaces.containsKey(keyspace))
			mappingManagersInstancesByKeyspaces.put(keyspace, null);
		Map<Class,MappingManager> mappingManagersByClasses =  mappingManagersInstancesByKeyspaces.get(keyspace);
		if(mappingManagersByClasses == null) {
			mappingManagersByClasses = new HashMap<>();
			// For FileProcessingStatus, the FailureReason UDT codec is registered before the
			// manager is cached, so its mapper can read and write that user type.
			if (clazz.getCanonicalName().equals(FileProcessingStatus.class.getCanonicalName())) {
				mappingManager.udtCodec(FailureReason.class);
			}
			mappingManagersByClasses.put(clazz, mappingManager);
		}
		if(!mappingManagersByClasses.containsKey(clazz)) {
			if (clazz.getCanonicalName().equals(FileProcessingStatus.class.getCanonicalName())) {
				mappingManager.udtCodec(FailureReason.class);
			}
			mappingManagersByClasses.put(clazz, mappingManager);
		}
		mappingManagersInstancesByKeyspaces.put(keyspace, mappingManagersByClasses);
		return mappingManagersInstancesByKeyspaces.get(keyspace).get(clazz);
		
	}
	
	/**
	 * Mappers are cached by class only. The keyspace given on the first call for a class is the
	 * one used, and later calls with another keyspace get the same mapper.
	 */
	public static Mapper getMapperInstance(Class clazz, String keyspace) {
		if(mappersInstances == null) {
			mappersInstances = new HashMap<>();
		}
		if(!mappersInstances.containsKey(clazz)) {
			mappersInstances.put(clazz, getMappingManagerInstance(clazz, keyspace).mapper(clazz));
		}
		return mappersInstances.get(clazz);
	}

	/**
	 * Accessors are cached by class only, like mappers, so the first keyspace passed for a class
	 * is the one used.
	 */
	public static Object getAccessorInstance(Class clazz, String keyspace) {
		if(accessorsInstances == null) {
			accessorsInstances = new HashMap<>();
		}
		if(!accessorsInstances.containsKey(clazz)) {
			accessorsInstances.put(clazz, getMappingManagerInstance(clazz, keyspace).createAccessor(clazz));
		}
		return accessorsInstances.get(clazz);
	}

	
}
