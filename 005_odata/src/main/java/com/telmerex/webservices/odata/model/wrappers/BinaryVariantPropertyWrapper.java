/*
 * Turns a BinaryVariant into eight OData properties for JAXB to marshal as elements of a
 * properties root. The three key parts are read from its BinaryVariantId and the rest from the
 * variant itself. Element order is fixed by propOrder, not by the order in which fields are
 * declared or set in the constructor. The empty constructor and the setters let JAXB build and
 * fill an instance without a BinaryVariant.
 */
package com.telmerex.webservices.odata.model.wrappers;

import com.telmerex.storage.BinaryVariant;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.util.BinaryVariantUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "properties", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(propOrder = {"publicationId", "binaryId", "variantId", "path", "description", "isComponent", "URLPath", "type"})
public class BinaryVariantPropertyWrapper extends PropertyWrapper {
    private ODataProperty publicationId;
    private ODataProperty binaryId;
    private ODataProperty variantId;
    private ODataProperty path;
    private ODataProperty description;
    private ODataProperty isComponent;
    private ODataProperty URLPath;
    private ODataProperty type;

    public BinaryVariantPropertyWrapper() {

    }

    // binaryVariant and its getBinaryVariantId() must be non-null because both are dereferenced;
    // getBinaryVariantId() is called three times, once for each key part.
    public BinaryVariantPropertyWrapper( BinaryVariant binaryVariant ) {
        this.publicationId = new ODataProperty( binaryVariant.getBinaryVariantId().getPublicationId() );
        this.binaryId = new ODataProperty( binaryVariant.getBinaryVariantId().getBinaryId() );
        // Only the variant id is transformed: it passes through BinaryVariantUtils before
        // wrapping, the same way BinaryContentPropertyWrapper exposes this key part.
        this.variantId = new ODataProperty( BinaryVariantUtils.denormalizeAndEncodeWebServiceVariantId( binaryVariant.getBinaryVariantId().getVariantId() ) );
        this.path = new ODataProperty( binaryVariant.getPath() );
        // The URLPath element comes from getUrl(), while Path comes from getPath(); these are two
        // separate values on the variant.
        this.URLPath = new ODataProperty( binaryVariant.getUrl() );
        this.description = new ODataProperty( binaryVariant.getDescription() );
        // The component flag is handed over as a Boolean object created with Boolean.valueOf.
        this.isComponent = new ODataProperty( Boolean.valueOf( binaryVariant.isComponent() ) );
        this.type = new ODataProperty( binaryVariant.getBinaryType() );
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

    @XmlElement(name = "Path", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getPath() {
        return path;
    }

    // Serialized as the URLPath element, seventh in propOrder, even though the constructor sets it
    // before description.
    @XmlElement(name = "URLPath", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getURLPath() {
        return URLPath;
    }

    @XmlElement(name = "Type", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getType() {
        return type;
    }

    @XmlElement(name = "Description", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getDescription() {
        return description;
    }

    @XmlElement(name = "IsComponent", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getIsComponent() {
        return isComponent;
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

    public void setPath( ODataProperty path ) {
        this.path = path;
    }

    public void setDescription( ODataProperty description ) {
        this.description = description;
    }

    public void setIsComponent( ODataProperty isComponent ) {
        this.isComponent = isComponent;
    }

    // The setter name must keep the URLPath capitalization so that it pairs with getURLPath as one
    // JAXB property.
    public void setURLPath( ODataProperty URLPath ) {
        this.URLPath = URLPath;
    }

    public void setType( ODataProperty type ) {
        this.type = type;
    }
}
