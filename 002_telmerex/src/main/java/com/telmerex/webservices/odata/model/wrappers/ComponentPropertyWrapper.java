/*
 * Extends the item-metadata properties with a component's schema id and multimedia flag, both
 * taken from one ComponentMeta. The superclass constructor fills the inherited elements first, and
 * then this class wraps its own two values. propOrder lists only these two properties, because the
 * inherited ones are ordered by the superclass mapping.
 */
package com.telmerex.webservices.odata.model.wrappers;

import com.telmerex.storage.ComponentMeta;
import com.telmerex.webservices.odata.model.ODataProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps the component fields and generates the output. Html fragment example:
 *
 * &lt;m:properties&gt;
 *  &lt;d:Title&gt;Sample Title&lt;/d:Title&gt;
 *  &lt;d:Id&gt;tcm:22-41846&lt;/d:Id&gt;
 *  &lt;d:PublicationId&gt;tcm:0-20-1&lt;/d:PublicationId&gt;
 *  &lt;d:Type m:null="true" /&gt;
 *  &lt;d:ApprovalStatus m:null="true" /&gt;
 *  &lt;d:CreationDate&gt;2010-07-20T14:08:47&lt;/d:CreationDate&gt;
 *  &lt;d:SchemaId&gt;98&lt;/d:SchemaId&gt;
 *  &lt;d:CategoryId&gt;tcm:22-4-512&lt;/d:CategoryId&gt;
 *  &lt;d:Multimedia&gt;false&lt;/d:Multimedia&gt;
 *  &lt;d:MultimediaURL m:null="true" /&gt;
 *  &lt;d:PublishStatus m:null="true" /&gt;
 *  &lt;d:Location&gt;28&lt;/d:Location&gt;
 *  &lt;d:CollapsedPlaces /&gt;
 *&lt;/m:properties&gt;
 *
 */
@XmlRootElement(name = "properties", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(propOrder = {"schemaId", "isMultimedia"})
public class ComponentPropertyWrapper extends ItemMetaPropertyWrapper {
    
    private ODataProperty schemaId;
    
    private ODataProperty isMultimedia;

    public ComponentPropertyWrapper() {
        //Empty constructor for JAXB
    }

    // componentMeta must be non-null, since getSchemaId and isMultimedia are called on it directly
    // after super(componentMeta).
    public ComponentPropertyWrapper(ComponentMeta componentMeta) {
        super(componentMeta);
        schemaId = new ODataProperty(componentMeta.getSchemaId());
        isMultimedia = new ODataProperty(componentMeta.isMultimedia());
    }
    
    @XmlElement(name = "SchemaId", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getSchemaId() {
        return schemaId;
    }

    // propOrder uses the bean property name isMultimedia, derived from getIsMultimedia, while the
    // XML element is named Multimedia, as in the Multimedia false line of the example above.
    @XmlElement(name = "Multimedia", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getIsMultimedia() {
        return isMultimedia;
    }

    public void setSchemaId(ODataProperty schemaId) {
        this.schemaId = schemaId;
    }

    public void setIsMultimedia(ODataProperty isMultimedia) {
        this.isMultimedia = isMultimedia;
    }
}
