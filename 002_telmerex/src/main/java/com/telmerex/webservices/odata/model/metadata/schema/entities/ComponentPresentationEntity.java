package com.telmerex.webservices.odata.model.metadata.schema.entities;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * These are the entity fields that are based on the ComponentPresentationService
 * and this entity name will appear in our service's metadata
 * service. It also contains the list of fields, datatype
 * and ability to be null for the related entity to the
 * service above.
 */
public class ComponentPresentationEntity extends Entity {

    /**
     * The key is three parts, so the same component can be shown through several templates in one
     * publication. It is the target of the to-many links from Component and Template.
     */
    public ComponentPresentationEntity() {
        super("ComponentPresentation", "ComponentPresentations");

        // Entity properties and associations
        addProperty("PublicationId", ODataType.INT32, false);
        addProperty("ComponentId", ODataType.INT32, false);
        addProperty("TemplateId", ODataType.INT32, false);
        addProperty("PresentationContent", ODataType.STRING, false);
        addProperty("OutputFormat", ODataType.STRING, false);

        // Key reference
        addKeyReference("PublicationId");
        addKeyReference("ComponentId");
        addKeyReference("TemplateId");
    }

}
