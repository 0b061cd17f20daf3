/*
 * Contract for an extension that writes OData entries of the type getType names. insert takes the
 * parsed body, content type, a parent URI and media type and returns the created entry; update and
 * delete take a body element, and resolveRelation applies a modification type to a link between
 * two relation elements. All four may throw ODataException.
 */
package com.telmerex.webservices.extension;

import com.telmerex.webservices.odata.exceptions.ODataException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.handler.ODataEntityRelationElement;
import com.telmerex.webservices.odata.input.handler.ODataEntryRelationModificationType;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.model.ODataEntry;

public interface ODataWritableEntryService extends WebserviceExtension {

    String getType();

    ODataEntry insert(ODataInputElement bodyElement, String contentType, String parentUri, ODataMediaType mediaType) throws ODataException;

    void update(ODataInputElement bodyElement, String contentType, ODataMediaType mediaType) throws ODataException;

    void delete(ODataInputElement bodyElement) throws ODataException;

    void resolveRelation(ODataEntityRelationElement bodyElement, ODataEntityRelationElement relationElement, ODataEntryRelationModificationType relationModificationType) throws  ODataException;
}
