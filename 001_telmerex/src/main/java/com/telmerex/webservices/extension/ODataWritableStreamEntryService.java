/*
 * Contract for an extension that writes stream-backed OData entries of the type getType names:
 * insert and update take the entry body together with its raw byte content and may throw
 * ODataException, and getEntryBuilder supplies an EntryBuilder.
 */
package com.telmerex.webservices.extension;

import com.telmerex.webservices.odata.builders.EntryBuilder;
import com.telmerex.webservices.odata.exceptions.ODataException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.model.ODataEntry;

public interface ODataWritableStreamEntryService extends WebserviceExtension{

    String getType();

    ODataEntry insert(ODataInputElement bodyElement, String contentType, byte[] streamContent, ODataMediaType mediaType) throws ODataException;

    void update(ODataInputElement bodyElement, byte[] streamContent, ODataMediaType mediaType) throws ODataException;

    EntryBuilder getEntryBuilder();
}
