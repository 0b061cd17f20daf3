/*
 * Declares the StructureGroup entity: Id, PublicationId, Title, Directory and Depth, each added
 * with a false flag, keyed by Id and PublicationId.
 */
package com.telmerex.webservices.odata.schema;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * This class represents an StructureGroup entity.
 */

public class StructureGroupEntity extends Entity {

    public StructureGroupEntity() {
        super("StructureGroup", "StructureGroups");
        addProperty("Id", ODataType.INT32, false);
        addProperty("PublicationId", ODataType.INT32, false);
        addProperty("Title", ODataType.STRING, false);
        addProperty("Directory", ODataType.STRING, false);
        addProperty("Depth", ODataType.INT32, false);
        // Because PublicationId is part of the key, one Id may recur across publications as
        // distinct entities.
        addKeyReference("Id");
        addKeyReference("PublicationId");

    }

}
