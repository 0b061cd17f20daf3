/*
 * Models one Atom entry that JAXB writes as the root element "entry", with children in the
 * propOrder sequence. Properties can sit directly on the entry or inside the content element;
 * getPropertyWrapper and setPropertyWrapper reach them through content. The updated date is stored
 * as a Date and formatted only when read. entryType and the base type are marked transient, so
 * they stay in Java and never reach the XML.
 */
package com.telmerex.webservices.odata.model;

import com.telmerex.webservices.odata.input.ODataInputElementType;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "entry")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(propOrder = { "id", "title", "updated", "author", "links", "category", "content", "properties"})
public class ODataEntry implements ODataBase{

    private String id;
    private ODataProperty title;
    private Date updated;
    // Starts as an empty author so getAuthor returns an object even if setAuthor is never called.
    private ODataAuthor author = new ODataAuthor();
    private List<ODataLink> links;
    private ODataCategory category;
    private ODataContent content;
    // Marked transient on its getter, so it is never marshalled.
    private ODataInputElementType entryType;
    private PropertyWrapper properties;
    private String xmlBase;
    private String namespace;

    /**
     * @return the properties
     */
    @XmlElementRefs({
                // Same twelve wrapper types as ODataContent.getProperties; both lists must change
                // together.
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
     * @param properties the properties to set
     */
    public void setProperties(PropertyWrapper properties) {
        this.properties = properties;
    }

    @XmlElement
    public String getId(){
        return id;
    }

    public void setId(String id){
        this.id = id;
    }

    @XmlElement
    public ODataProperty getTitle() {
        return title;
    }

    public void setTitle(ODataProperty title) {
        this.title = title;
    }

    @XmlElement
    public String getUpdated(){
            // A new formatter on each call means no SimpleDateFormat instance, which is not
            // thread-safe, is shared between threads. Pattern Z yields an offset like "+0100", and
            // updated must be set before this runs.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            String formattedDate = df.format(updated);
            StringBuilder dateFormatBuilder = new StringBuilder(formattedDate);
            // Puts a colon two characters from the end to turn "+0100" into "+01:00", e.g.
            // "2015-03-04T10:20:30+0100" becomes "2015-03-04T10:20:30+01:00".
            dateFormatBuilder.insert(formattedDate.length()-2 , ':');
        return dateFormatBuilder.toString();
    }

    public void setUpdated(Date updated){
        this.updated = updated;
    }

    @XmlElement
    public ODataAuthor getAuthor(){
        return author;
    }

    public void setAuthor(ODataAuthor author){
        this.author = author;
    }

    @XmlElement
    public ODataCategory getCategory(){
        return category;
    }

    public void setCategory(ODataCategory category){
        this.category = category;
    }

    @XmlElement(name = "content")
    public ODataContent getContent(){
        return content;
    }

    public void setContent(ODataContent content){
        this.content = content;
    }

    @XmlTransient
    public PropertyWrapper getPropertyWrapper(){
        // Reads through content, so content must be set before calling this.
        return content.getProperties();
    }

    public void setPropertyWrapper(PropertyWrapper propertyWrapper){
        // Replaces the whole content object, so any type or source set on the previous content is
        // lost.
        this.content = new ODataContent(propertyWrapper);
    }

    @XmlElement(name = "link")
    public List<ODataLink> getLinks(){
        return links;
    }

    public void setLinks(List<ODataLink> links){
        this.links = links;
    }

    // Creates the list on first use; until a link is added or a list is set, getLinks returns null
    // and no link element is written.
    public void addLink(ODataLink odataLink){
        if (links == null) {
            links = new ArrayList<ODataLink>();
        }
        this.links.add(odataLink);
    }

    // The attribute name includes the xml prefix, so it comes out as the xml:base attribute.
    @XmlAttribute(name = "xml:base")
    public String getXmlBase() {
        return xmlBase;
    }

    public void setXmlBase(String xmlBase) {
        this.xmlBase = xmlBase;
    }

    @XmlAttribute( name = "xmlns")
    public String getNamespace() {
        return this.namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    @XmlTransient
    public ODataBaseType getBaseType(){
        // Fixed marker for callers that handle ODataBase values; transient, so it is not written.
        return ODataBaseType.ENTRY;
    }

    /**
     * @return the entryType
     */
	@XmlTransient
	public ODataInputElementType getEntryType() {
		return entryType;
	}

	/**
	 * @param entryType the entryType to set
	 */
	public void setEntryType(ODataInputElementType entryType) {
		this.entryType = entryType;
	}
}
