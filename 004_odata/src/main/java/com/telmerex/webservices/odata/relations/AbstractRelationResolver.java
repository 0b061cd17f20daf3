package com.telmerex.webservices.odata.relations;

import com.telmerex.broker.StorageException;
import com.telmerex.webservices.odata.exceptions.ODataStorageException;
import com.telmerex.webservices.odata.input.handler.ODataEntityRelationElement;

/**
 * Base for resolvers that maintain one kind of relation between two entities. Each subclass
 * decides which of insert, update and remove change storage, and may log and ignore the others.
 */
public abstract class AbstractRelationResolver {
	
	/**
	 * inserts a new relation between two entites, entityFrom and EntityTo
	 * @param entityFrom
	 * @param entityTo
	 * @throws StorageException
	 * @throws ODataStorageException 
	 */
	public abstract void insertRelation(ODataEntityRelationElement entityFrom, ODataEntityRelationElement entityTo) throws StorageException, ODataStorageException;

	/**
	 * remove a relation between two entities
	 * @param entityFrom
	 * @param entityTo
	 * @throws StorageException 
	 * @throws ODataStorageException 
	 */
	public abstract void removeRelation(ODataEntityRelationElement entityFrom, ODataEntityRelationElement entityTo) throws StorageException, ODataStorageException;

	/**
	 * updates a relation between two entities
	 * @param entityFrom
	 * @param entityTo
	 * @throws StorageException
	 * @throws ODataStorageException 
	 */
	public abstract void updateRelation(ODataEntityRelationElement entityFrom, ODataEntityRelationElement entityTo) throws StorageException, ODataStorageException;

}
