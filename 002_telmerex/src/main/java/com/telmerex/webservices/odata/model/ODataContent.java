/*
 * Models the content element of an Atom entry: a type attribute, a src attribute and one property
 * wrapper. JAXB writes the wrapper as the element of whichever listed wrapper subclass it is at
 * runtime. ODataEntry builds an instance through the one-argument constructor when its
 * setPropertyWrapper is called, so type and source stay null until set separately.
 */
package com.telmerex.webservices.odata.model;

import com.telmerex.webservices.odata.model.wrappers.BinaryPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.BinaryVariantPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.ComponentPresentationPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.ComponentPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.CustomMetaPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.KeywordPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.PageContentPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.PagePropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.PropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.PublicationPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.SchemaPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.StructureGroupPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.TemplatePropertyWrapper;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;

public class ODataContent {

    private String type;
    private String source;
    private PropertyWrapper properties;

    /**
     * Used by ODataEntry.setPropertyWrapper; leaves type and source null, and JAXB omits null
     * attributes when writing.
     */
    public ODataContent(PropertyWrapper properties) {
        super();
        this.properties = properties;
    }

    /**
     * JAXB needs a no-argument constructor to create instances when unmarshalling.
     */
    public ODataContent() {
    }

    /**
     * @return the properties
     */
    @XmlElementRefs({
                // JAXB picks the element name from the runtime class of the wrapper, matched
                // against these twelve types. ODataEntry.getProperties lists the same twelve
                // types, so a new wrapper kind has to be added to both lists.
                @XmlElementRef(type = PagePropertyWrapper.class),
                @XmlElementRef(type = ComponentPropertyWrapper.class),
                @XmlElementRef(type = BinaryPropertyWrapper.class),
                @XmlElementRef(type = BinaryVariantPropertyWrapper.class),
                @XmlElementRef(type = SchemaPropertyWrapper.class),
                @XmlElementRef(type = TemplatePropertyWrapper.class),
                @XmlElementRef(type = PublicationPropertyWrapper.class),
                @XmlElementRef(type = KeywordPropertyWrapper.class),
                @XmlElementRef(type = CustomMetaPropertyWrapper.class),
                @XmlElementRef(type = StructureGroupPropertyWrapper.class),
                @XmlElementRef(type = ComponentPresentationPropertyWrapper.class),
                @XmlElementRef(type = PageContentPropertyWrapper.class) })
    public PropertyWrapper getProperties() {
        return properties;
    }

    /**
     * @param properties
     *            the properties to set
     */
    public void setProperties(PropertyWrapper properties) {
        this.properties = properties;
    }

    /**
     * @return the type
     */
    @XmlAttribute(name = "type")
    public String getType() {
        // Written as the "type" attribute of the content element.
        return type;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the source
     */
    @XmlAttribute(name = "src")
    public String getSource() {
        // The field is named source but the attribute is written as "src".
        return source;
    }

    /**
     * @param source
     *            the source to set
     */
    public void setSource(String source) {
        this.source = source;
    }

}
