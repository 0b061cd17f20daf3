/*
 * Turns a BinaryContent record into three OData properties (publication, binary and variant ids)
 * that JAXB writes as elements under a properties root, in propOrder. The BinaryContent
 * constructor fills all three fields. The no-argument constructor and the setters serve JAXB,
 * which binds each annotated getter together with its setter.
 */
package com.telmerex.webservices.odata.model.wrappers;

import com.telmerex.storage.BinaryContent;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.util.BinaryVariantUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root element name and namespace are the same as the other wrappers here, so the XML root
 * alone does not tell which wrapper class produced it.
 */
@XmlRootElement(name = "properties", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(propOrder = {"publicationId", "binaryId", "variantId"})
public class BinaryContentPropertyWrapper extends PropertyWrapper {
    private ODataProperty publicationId;
    private ODataProperty binaryId;
    private ODataProperty variantId;

    // JAXB needs a no-argument constructor to create the object; all three properties stay null
    // until setters run.
    public BinaryContentPropertyWrapper() {
    }

    public BinaryContentPropertyWrapper( BinaryContent binaryContent ) {
        this.publicationId = new ODataProperty( binaryContent.getPublicationId() );
        this.binaryId = new ODataProperty( binaryContent.getBinaryId() );
        // The stored variant id is not exposed as it is: it goes through BinaryVariantUtils first,
        // so the VariantId element carries that helper's output.
        this.variantId = new ODataProperty( BinaryVariantUtils.denormalizeAndEncodeWebServiceVariantId( binaryContent.getVariantId() ) );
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

    public void setPublicationId( ODataProperty publicationId ) {
        this.publicationId = publicationId;
    }

    public void setBinaryId( ODataProperty binaryId ) {
        this.binaryId = binaryId;
    }

    public void setVariantId( ODataProperty variantId ) {
        this.variantId = variantId;
    }
}
