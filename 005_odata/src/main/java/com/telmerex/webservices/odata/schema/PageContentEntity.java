/*
 * Declares the PageContent entity: integer PublicationId and PageId, string Content and CharSet,
 * keyed by the two integers.
 */
package com.telmerex.webservices.odata.schema;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * This class represents an PageContent entity.
 */

public class PageContentEntity extends Entity {

    public PageContentEntity() {
        super("PageContent", "PageContents");
        addProperty("PublicationId", ODataType.INT32, false);
        addProperty("PageId", ODataType.INT32, false);
        addProperty("Content", ODataType.STRING, true);
        addProperty("CharSet", ODataType.STRING, true);
        // The key lists PageId before PublicationId, the reverse of the order in which the
        // properties were added.
        addKeyReference("PageId");
        addKeyReference("PublicationId");
    }

}
