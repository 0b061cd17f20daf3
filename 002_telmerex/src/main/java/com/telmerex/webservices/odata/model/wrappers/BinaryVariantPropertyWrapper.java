/*
 * Turns one BinaryVariant into a JAXB-bound properties element whose children follow the propOrder
 * sequence: publication id, binary id, variant id, path, description, component flag, URL path and
 * type. The converting constructor reads each value once and wraps it in an ODataProperty.
 * Marshalling reads the values back through the annotated getters, while unmarshalling uses the
 * empty constructor and the setters. With PUBLIC_MEMBER access the private fields are reached only
 * through these getter and setter pairs.
 */
package com.telmerex.webservices.odata.model.wrappers;

import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.BinaryVariantPK;
import com.telmerex.webservices.odata.model.ODataProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps the binary variants for a binary entity and generates the output. Html fragment example:
 *
 * &lt;m:properties&gt;
 *  &lt;d:Description m:null="true" /&gt;
 *  &lt;d:Path&gt;/telmerex_logo/1.7721008472377645.svg&lt;/d:Path&gt;
 *  &lt;d:URLPath&gt;/telmerex_logo/1.7721008472377645.svg&lt;/d:URLPath&gt;
 *  &lt;d:Type m:null="true" /&gt;
 *&lt;/m:properties&gt;
 *
 */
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

    // The bean property name derived from getURLPath stays "URLPath", because decapitalization
    // leaves names that start with two capitals unchanged, and that is why propOrder spells it
    // this way. If the getter is renamed, propOrder must be updated too, or JAXB rejects the
    // mapping.
    private ODataProperty URLPath;
    
    private ODataProperty type;

    public BinaryVariantPropertyWrapper() {
        //Empty constructor for JAXB
    }

    // binaryVariant and its getBinaryVariantId() result must both be non-null, since both are
    // dereferenced without a check. The wrapper holds only ODataProperty fields and keeps no
    // reference to binaryVariant itself.
    public BinaryVariantPropertyWrapper(BinaryVariant binaryVariant) {
        publicationId = new ODataProperty(binaryVariant.getBinaryVariantId().getPublicationId());
        binaryId = new ODataProperty(binaryVariant.getBinaryVariantId().getBinaryId());
        // The check only chooses which value is emitted. When denormalizeVariantId yields null,
        // the element carries the literal "default"; otherwise it carries the raw getVariantId()
        // value, not the denormalized result.
        if (BinaryVariantPK.denormalizeVariantId(binaryVariant.getBinaryVariantId().getVariantId()) != null) {
            variantId = new ODataProperty(binaryVariant.getBinaryVariantId().getVariantId());
        } else {
            variantId = new ODataProperty("default");
        }
        path = new ODataProperty(binaryVariant.getPath());
        URLPath = new ODataProperty(binaryVariant.getUrl());
        description = new ODataProperty(binaryVariant.getDescription());
        isComponent = new ODataProperty(binaryVariant.isComponent());
        type = new ODataProperty(binaryVariant.getBinaryType());
    }

    // Each @XmlElement getter sets the element name and the data-services namespace. propOrder
    // refers to the bean property names (publicationId), not to these element names
    // (PublicationId).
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

    // propOrder lists the property as isComponent, derived from getIsComponent, while the element
    // is written as IsComponent.
    @XmlElement(name = "IsComponent", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getIsComponent() {
        return isComponent;
    }

    // Each setter pairs with its getter so that PUBLIC_MEMBER access treats the property as
    // read-write. JAXB calls the setters while filling an instance created by the empty
    // constructor.
    public void setPublicationId(ODataProperty publicationId) {
        this.publicationId = publicationId;
    }

    public void setBinaryId(ODataProperty binaryId) {
        this.binaryId = binaryId;
    }

    public void setVariantId(ODataProperty variantId) {
        this.variantId = variantId;
    }

    public void setPath(ODataProperty path) {
        this.path = path;
    }

    public void setDescription(ODataProperty description) {
        this.description = description;
    }

    public void setIsComponent(ODataProperty isComponent) {
        this.isComponent = isComponent;
    }

    public void setURLPath(ODataProperty URLPath) {
        this.URLPath = URLPath;
    }

    public void setType(ODataProperty type) {
        this.type = type;
    }
}
