package com.telmerex.webservices.odata.model.metadata.schema.entities;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * These are the entity fields that are based on the service's StructureGroup object and this entity name will
 * appear in our service's metadata service. It also contains the list of fields, datatype and ability to
 * be null for the related entity to the service above.
 */
public class StructureGroupEntity extends Entity {

    /**
     * The key is Id plus PublicationId. Depth and the Parent and Children self-links built in the
     * metadata service describe the folder tree.
     */
    public StructureGroupEntity() {
        super("StructureGroup", "StructureGroups");

        // Entity properties and associations
        addProperty("Id", ODataType.INT32, false);
        addProperty("PublicationId", ODataType.INT32, false);
        addProperty("Title", ODataType.STRING, false);
        addProperty("Directory", ODataType.STRING, false);
        addProperty("Depth", ODataType.INT32, false);

        // Key reference
        addKeyReference("Id");
        addKeyReference("PublicationId");
    }

}
