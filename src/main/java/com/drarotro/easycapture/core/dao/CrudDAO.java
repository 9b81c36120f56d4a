package com.drarotro.easycapture.core.dao;

/**
 * What every DAO of one stored class offers: read by id, read all, insert or update, delete by id.
 */
public interface CrudDAO<T> {

	/** @return the object with this id, or null when the id is null, malformed or unknown */
	T getByID(String id);

	Iterable<T> getAll();

	/** Inserts or updates; a new object gets its id set. */
	void save(T object);

	void delete(String id);
}
