/*
 * Models one Atom entry for JAXB output: public getters are bound as XML, propOrder fixes the
 * element sequence, and getters marked XmlTransient keep helper views such as the entry type and
 * the property wrapper out of the output. Resolvers build the entry, then expansion reads its
 * entry type and links and attaches inline results to matching links, while getBaseType lets
 * callers tell an entry apart from feeds and errors.
 */
package com.telmerex.webservices.odata.model;

import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.wrappers.PropertyWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "entry")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(propOrder = {"id", "title", "updated", "author", "links", "category",
		"content", "properties"})
public class ODataEntry implements ODataBase {
	// Atom elements
	private String id;
	private ODataProperty title;
	private Date updated;
	// Starts with an empty author so the author element is written unless it is replaced.
	private ODataAuthor author = new ODataAuthor();
	private List<ODataLink> links;
	private ODataCategory category;
	private ODataContent content;
	// Tells code what kind of resource this entry came from; its getter is transient, so it is
	// never written out.
	private ODataInputElementType entryType;
	// Properties (bundled wrapper )
	private PropertyWrapper properties;
	// Xml extra attributes
	private String xmlBase;
	private String namespace;

	// Properties (de)serialize
	@XmlElementRefs({})
	public PropertyWrapper getProperties() {
		return properties;
	}

	public void setProperties(PropertyWrapper properties) {
		this.properties = properties;
	}

	@XmlElement
	public String getId() {
		return id;
	}

	public void setId(String id) {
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
	public String getUpdated() {
		// The Z pattern yields an offset like +0100, and inserting a colon two characters before
		// the end turns it into +01:00.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		String formattedDate = df.format(updated);
		StringBuilder dateFormatBuilder = new StringBuilder(formattedDate);
		dateFormatBuilder.insert(formattedDate.length() - 2, ':');
		return dateFormatBuilder.toString();
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	@XmlElement
	public ODataAuthor getAuthor() {
		return author;
	}

	public void setAuthor(ODataAuthor author) {
		this.author = author;
	}

	@XmlElement
	public ODataCategory getCategory() {
		return category;
	}

	public void setCategory(ODataCategory category) {
		this.category = category;
	}

	@XmlElement(name = "content")
	public ODataContent getContent() {
		return content;
	}

	public void setContent(ODataContent content) {
		this.content = content;
	}

	// Reads the properties through content, not through the properties field, so it needs content
	// to be set; setProperties does not affect what this returns.
	@XmlTransient
	public PropertyWrapper getPropertyWrapper() {
		return content.getProperties();
	}

	// Replaces the whole content object, so a type set earlier on the old content is lost.
	public void setPropertyWrapper(PropertyWrapper propertyWrapper) {
		this.content = new ODataContent(propertyWrapper);
	}

	@XmlElement(name = "link")
	public List<ODataLink> getLinks() {
		return links;
	}

	public void setLinks(List<ODataLink> links) {
		this.links = links;
	}

	public void addLink(ODataLink odataLink) {
		// The list is created on first add, so getLinks stays null for an entry that never had
		// links added or set.
		if (this.links == null) {
			this.links = new ArrayList<>();
		}
		links.add(odataLink);
	}

	@XmlAttribute(name = "xml:base")
	public String getXmlBase() {
		return xmlBase;
	}

	public void setXmlBase(String xmlBase) {
		this.xmlBase = xmlBase;
	}

	@XmlAttribute(name = "xmlns")
	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	@XmlTransient
	@Override
	public ODataBaseType getBaseType() {
		// Transient so this marker is not serialized; callers switch on it before casting.
		return ODataBaseType.ENTRY;
	}

	@XmlTransient
	public ODataInputElementType getEntryType() {
		return entryType;
	}

	public void setEntryType(ODataInputElementType entryType) {
		this.entryType = entryType;
	}
}
