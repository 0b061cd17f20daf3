/*
 * Declares the Publication entity, keyed by Id alone, with a title, a key, and path and URL
 * strings for both the publication and its multimedia.
 */
package com.telmerex.webservices.odata.schema;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * This class represents an Publication entity.
 */

public class PublicationEntity extends Entity {

    public PublicationEntity() {
        super("Publication", "Publications");
        addProperty("Id", ODataType.INT32, false);
        // Id is the only property given a false flag; every string property in this entity passes
        // true.
        addProperty("Title", ODataType.STRING, true);
        addProperty("Key", ODataType.STRING, true);
        addProperty("PublicationPath", ODataType.STRING, true);
        addProperty("PublicationUrl", ODataType.STRING, true);
        addProperty("MultimediaPath", ODataType.STRING, true);
        addProperty("MultimediaUrl", ODataType.STRING, true);
        addKeyReference("Id");
    }

}
