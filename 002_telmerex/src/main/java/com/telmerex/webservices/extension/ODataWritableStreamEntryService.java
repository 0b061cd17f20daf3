package com.telmerex.webservices.extension;

import com.telmerex.webservices.odata.builders.EntryBuilder;
import com.telmerex.webservices.odata.exceptions.ODataException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.model.ODataEntry;

/**
 * This internal interface defines a service as a more writable version of ODataEntryService and is used in conjunction with the ODataWritableEntryService.
 * This interface supports writing a stream of data.
 */
public interface ODataWritableStreamEntryService
{
    /**
     * Gets the associated type that this stream resolver deals with.
     * @return An type of element (i.e. binary).
     */
    String getType();

    /**
     * Inserts/creates a stream of data.
     * @param input The entry that the data belongs to.
     * @param publicationId The publication ID target for this content.
     * @param data The data to write.
     * @return An ODataEntry representing/referencing this data.
     * @throws ODataException If the write can't be performed for whatever reason.
     */
    ODataEntry insert(ODataInputElement input, String publicationId, byte[] data, ODataMediaType mediaType) throws ODataException;

    /**
     * Updates a stream of data.
     * @param input A reference to ODataInputElement representing the media entry referencing the media stream.
     * @param data The stream of data.
     * @throws ODataException If the write can't be performed for whatever reason.
     */
    void update(ODataInputElement input, byte[] data, ODataMediaType mediaType) throws ODataException;

    /**
     * Shortcut to get the default entry builder. The entry builder is based on the the class lineage of the root entry builder which made the update/insert request.
     * @return The default entry builder. This must not be used unless a class which sub-classes RootEntryBuilder made the initial insert/update request.
     */
    EntryBuilder getEntryBuilder();
}
