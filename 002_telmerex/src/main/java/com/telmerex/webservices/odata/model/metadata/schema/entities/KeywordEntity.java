package com.telmerex.webservices.odata.model.metadata.schema.entities;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * These are the entity fields that are based on the service's Keyword object and this entity name will
 * appear in our service's metadata service. It also contains the list of fields, datatype and ability to
 * be null for the related entity to the service above.
 */
public class KeywordEntity extends Entity {

    /**
     * The key is Id, PublicationId and TaxonomyId, so the same keyword id can occur in different
     * taxonomies and publications. Description, Key and TotalRelatedItems are the only nullable
     * properties.
     */
    public KeywordEntity() {
        super("Keyword", "Keywords");

        // Entity properties and associations
        addProperty("Id", ODataType.INT32, false);
        addProperty("PublicationId", ODataType.INT32, false);
        addProperty("TaxonomyId", ODataType.INT32, false);
        addProperty("Title", ODataType.STRING, false);
        addProperty("Description", ODataType.STRING, true);
        addProperty("HasChildren", ODataType.BOOLEAN, false);
        addProperty("Abstract", ODataType.BOOLEAN, false);
        addProperty("Navigable", ODataType.BOOLEAN, false);
        addProperty("Key", ODataType.STRING, true);
        addProperty("Depth", ODataType.INT32, false);
        addProperty("ItemType", ODataType.INT32, false);
        addProperty("TotalRelatedItems", ODataType.INT32, true);

        // Key reference
        addKeyReference("Id");
        addKeyReference("PublicationId");
        addKeyReference("TaxonomyId");
    }

}
