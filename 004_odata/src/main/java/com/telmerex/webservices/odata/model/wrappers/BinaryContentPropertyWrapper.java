/*
 * Holds the three key values of one BinaryContent, each as an ODataProperty, for JAXB to marshal
 * as the properties element in the ADO metadata namespace. The constructor taking a BinaryContent
 * fills all three values. The no-argument constructor and the setters let JAXB create and fill an
 * instance itself. PUBLIC_MEMBER access means the annotated getters, not the private fields,
 * define the XML elements, and each element gets the dataservices namespace.
 */
package com.telmerex.webservices.odata.model.wrappers;

import com.telmerex.storage.BinaryContent;
import com.telmerex.webservices.odata.entityparsers.BinaryVariantParser;
import com.telmerex.webservices.odata.model.ODataProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
	  name = "properties",
	  namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata"
	)
	@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
	@XmlType(propOrder={"publicationId", "binaryId", "variantId"}) // Specifies the order in which the properties are written in the response.
public class BinaryContentPropertyWrapper extends PropertyWrapper {

	private ODataProperty publicationId;

	private ODataProperty binaryId;

	private ODataProperty variantId;
	
	// Leaves all three properties null; JAXB needs a no-argument constructor to create instances
	// when unmarshalling.
	public BinaryContentPropertyWrapper() {
	}
	
	public BinaryContentPropertyWrapper(BinaryContent binaryContent) {
		this.publicationId = new ODataProperty(binaryContent.getPublicationId());
		this.binaryId = new ODataProperty(binaryContent.getBinaryId());
		// Only VariantId passes through BinaryVariantParser.denormalizeVariantId; the two numeric
		// ids are wrapped exactly as read.
		this.variantId = new ODataProperty(BinaryVariantParser.denormalizeVariantId(binaryContent.getVariantId()));
	}
	
	@XmlElement(name = "PublicationId", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
	public ODataProperty getPublicationId() {
		return publicationId;
	}


	@XmlElement(name = "BinaryId", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
	public ODataProperty getBinaryId() {
		return binaryId;
	}

	@XmlElement(name = "VariantId", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
	public ODataProperty getVariantId() {
		return variantId;
	}

	public void setPublicationId(ODataProperty publicationId) {
		this.publicationId = publicationId;
	}

	public void setBinaryId(ODataProperty binaryId) {
		this.binaryId = binaryId;
	}

	public void setVariantId(ODataProperty variantId) {
		this.variantId = variantId;
	}

}
