package com.telmerex.webservices.odata.model.metadata.schema.entities;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * These are the entity fields that are based on the service's Publication object and this entity name will
 * appear in our service's metadata service. It also contains the list of fields, datatype and ability to
 * be null for the related entity to the service above.
 */
public class PublicationEntity extends Entity {

    /**
     * The key is Id alone, since a publication is the top-level container. Every other entity
     * carries PublicationId and is linked to-many from here. All descriptive properties are
     * nullable.
     */
    public PublicationEntity() {
        super("Publication", "Publications");

        // Entity properties and associations
        addProperty("Id", ODataType.INT32, false);
        addProperty("Title", ODataType.STRING, true);
        addProperty("Key", ODataType.STRING, true);
        addProperty("PublicationPath", ODataType.STRING, true);
        addProperty("PublicationUrl", ODataType.STRING, true);
        addProperty("MultimediaPath", ODataType.STRING, true);
        addProperty("MultimediaUrl", ODataType.STRING, true);

        // Key reference
        addKeyReference("Id");
    }

}
