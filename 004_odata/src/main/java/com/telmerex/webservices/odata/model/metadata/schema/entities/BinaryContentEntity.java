/*
 * Describes the BinaryContent entity type, whose set is BinaryContents, with an Int32 BinaryId, a
 * String VariantId and an Int32 PublicationId, all three registered as key references that
 * together identify one entry.
 */
package com.telmerex.webservices.odata.model.metadata.schema.entities;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

public class BinaryContentEntity extends Entity {
	
	public BinaryContentEntity() {
		super("BinaryContent", "BinaryContents", true);
		addProperty("BinaryId", ODataType.INT32, false);
		addProperty("VariantId", ODataType.STRING, false);
		addProperty("PublicationId", ODataType.INT32, false);
		addKeyReference("BinaryId");
		addKeyReference("PublicationId");
		addKeyReference("VariantId");
	}
}
