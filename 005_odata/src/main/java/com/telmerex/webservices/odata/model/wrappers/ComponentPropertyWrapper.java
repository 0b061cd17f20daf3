/*
 * Adds a component's schema id and multimedia flag to the item-level properties that
 * ItemMetaPropertyWrapper builds, giving the full property set JAXB writes for a component under a
 * properties root. The superclass fills its fields first and its own propOrder covers them. This
 * propOrder therefore lists only the two new properties, which JAXB writes after the inherited
 * ones.
 */
package com.telmerex.webservices.odata.model.wrappers;

import com.telmerex.storage.ComponentMeta;
import com.telmerex.webservices.odata.model.ODataProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "properties", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(propOrder = {"schemaId", "multimedia"})
public class ComponentPropertyWrapper extends ItemMetaPropertyWrapper {
    private ODataProperty schemaId;
    private ODataProperty multimedia;

    public ComponentPropertyWrapper() {
        super();
    }

    public ComponentPropertyWrapper(ComponentMeta componentMeta) {
        super( componentMeta );
        // getSchemaId() is unboxed with intValue(), so componentMeta must carry a non-null schema
        // id, or construction throws NullPointerException.
        this.schemaId = new ODataProperty( componentMeta.getSchemaId().intValue() );
        this.multimedia = new ODataProperty( Boolean.valueOf( componentMeta.isMultimedia() ) );
    }

    @XmlElement(name = "SchemaId", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getSchemaId() {
        return schemaId;
    }

    @XmlElement(name = "Multimedia", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getMultimedia() {
        return multimedia;
    }

    public void setSchemaId( ODataProperty schemaId ) {
        this.schemaId = schemaId;
    }

    public void setMultimedia( ODataProperty multimedia ) {
        this.multimedia = multimedia;
    }
}
