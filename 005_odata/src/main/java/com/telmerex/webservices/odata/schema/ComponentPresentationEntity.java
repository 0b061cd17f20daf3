/*
 * Declares the ComponentPresentation entity: six properties and a three-part key of PublicationId,
 * ComponentId and TemplateId.
 */
package com.telmerex.webservices.odata.schema;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * This class represents an Component Presentation
 */

public class ComponentPresentationEntity extends Entity {

    public ComponentPresentationEntity() {
        super("ComponentPresentation", "ComponentPresentations");
        addProperty("PublicationId", ODataType.INT32, false);
        addProperty("ComponentId", ODataType.INT32, false);
        addProperty("TemplateId", ODataType.INT32, false);
        addProperty("PresentationContent", ODataType.STRING, false);
        addProperty("OutputFormat", ODataType.STRING, false);
        // Encoding is the only property in this entity given a true flag.
        addProperty("Encoding", ODataType.STRING, true);
        // An OData key identifies a single entity, so each PublicationId, ComponentId and
        // TemplateId triple names one presentation, and the content strings play no part in
        // identity.
        addKeyReference("PublicationId");
        addKeyReference("ComponentId");
        addKeyReference("TemplateId");
    }

}
