/*
 * Declares generic data-access operations for an entity type T: keyspace setup, full listing,
 * lookup, save, update with mapper options, and delete.
 */
package com.quarotix.premediation.persistence.dao;

import com.datastax.driver.mapping.Mapper;
import com.datastax.driver.mapping.Result;

public interface AbstractDAO<T> {

	public void buildDAO(String keyspace);
	public Result<T> getAll();
	public T get(T entity);
	public void save(T entity);
	public void update(T entity, Mapper.Option... options);
	public void delete(T entity);
}
