package com.telmerex.extension;

import com.telmerex.webservices.odata.ODataStorageException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.model.ODataEntry;

import javax.ws.rs.core.MediaType;

/**
 * Provides support for POST, PUT, DELETE operations.
 *
 */
public interface ODataWritableEntryService {

	/** 
	 * Get the entry service type this Processor can handle.
	 * 
	 * @return
	 */
	public abstract String getType();

	/**
	 * Handle the Insert/Post operation.
	 * 
	 * @param odMainInputRepresentation
	 * @param partitionGroupId
	 * @param slingRequestContent
	 * @param mediaType
	 * @return
	 * @throws ODataStorageException
	 */
	public abstract ODataEntry insert(ODataInputElement odMainInputRepresentation, String partitionGroupId, String slingRequestContent,
			MediaType mediaType) throws ODataStorageException;

	/**
	 * Handle a Update/Put requests for this entity service.
	 * 
	 * @param odMainInputRepresentation
	 * @param slingRequestContent
	 * @param mediaType
	 * @throws ODataStorageException
	 */
	public abstract void update(ODataInputElement odMainInputRepresentation, String slingRequestContent, MediaType mediaType)
			throws ODataStorageException;

	/**
	 * Handle a Delete request for this entity service.
	 * 
	 * @param odMainInputRepresentation
	 * @throws ODataStorageException
	 */
	public abstract void delete(ODataInputElement odMainInputRepresentation) throws ODataStorageException;

}
