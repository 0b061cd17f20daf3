package com.telmerex.webservices.extension;

import com.telmerex.webservices.odata.exceptions.ODataException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.handler.ODataEntityRelationElement;
import com.telmerex.webservices.odata.input.handler.ODataEntryRelationModificationType;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.model.ODataEntry;

/**
 * This internal interface defines a service as a more writable version of ODataEntryService.
 */
public interface ODataWritableEntryService
{
    /**
     * Name of one of the metadata types.
     * @return The metadata type.
     */
    String getType();

    /**
     * Accepts a ODataInputElement and inserts it into a given container which is contained within a parent template.
     * NB if not writable, this call should be a no-op.
     * @param input A reference to ODataInputElement to insert into the parent.
     * @param publicationId Target publication.
     * @param parentId The container to insert into.
     * @return The newly inserted element.
     * @throws ODataException If for whatever reason it can't be inserted.
     */
    ODataEntry insert(ODataInputElement input, String publicationId, String parentId, ODataMediaType mediaType) throws ODataException;

    /**
     * Update the current entry with new content.
     * @param input The new content to use.
     * @param id The id to write to.
     * @throws ODataException If for whatever reason it can't be written.
     */
    void update(ODataInputElement input, String id, ODataMediaType mediaType) throws ODataException;

    /**
     * Delete the entry.
     * @param input The entry.
     * @throws ODataException If for whatever reason the entry can't be deleted.
     */
    void delete(ODataInputElement input) throws ODataException;

    /**
     * Insert/Update the ODataEntry.
     *
     * @param source The parent source input element.
     * @param target The source input element.
     * @param modificationType The type of insert/update operation to be performed.
     * @throws ODataException If for whatever reason it can't be written.
     */
    void resolveRelation(ODataEntityRelationElement source, ODataEntityRelationElement target, ODataEntryRelationModificationType modificationType) throws ODataException;
}
