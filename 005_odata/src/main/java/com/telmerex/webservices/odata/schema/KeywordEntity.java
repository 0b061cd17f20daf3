/*
 * Declares the Keyword entity: twelve properties covering ids, title, description, three boolean
 * flags, depth and a related-item count, with a three-part key.
 */
package com.telmerex.webservices.odata.schema;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * This class represents an Keyword entity.
 */

public class KeywordEntity extends Entity {

    public KeywordEntity() {

        super("Keyword", "Keywords");
        addProperty("Id", ODataType.INT32, false);
        addProperty("PublicationId", ODataType.INT32, false);
        addProperty("TaxonomyId", ODataType.INT32, false);
        addProperty("Title", ODataType.STRING, false);
        // Description, Key and TotalRelatedItems are the three properties given a true flag; the
        // other nine are given false.
        addProperty("Description", ODataType.STRING, true);
        addProperty("HasChildren", ODataType.BOOLEAN, false);
        addProperty("Abstract", ODataType.BOOLEAN, false);
        addProperty("Navigable", ODataType.BOOLEAN, false);
        addProperty("Key", ODataType.STRING, true);
        addProperty("Depth", ODataType.INT32, false);
        addProperty("ItemType", ODataType.INT32, false);
        addProperty("TotalRelatedItems", ODataType.INT32, true);
        // Because TaxonomyId is in the key, the same Id and PublicationId pair can appear under
        // different TaxonomyId values as separate entities.
        addKeyReference("Id");
        addKeyReference("PublicationId");
        addKeyReference("TaxonomyId");
    }

}
