/*
 * Models an Atom feed that groups entries for JAXB output, writing id, title, updated time, one
 * self link and the entries in that order. The convenience constructor fills id, a plain-text
 * title and xml:base, while entries are added one at a time through addEntry or set as a list.
 * Expansion reuses a feed as inline content, replacing its id and clearing its namespace so that
 * only the outer feed declares the Atom namespace.
 */
package com.telmerex.webservices.odata.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ODataFeed is the containter item for multiple ODataEntries. The feed also contains
 * information about the type and the updated date etc.
 * 
 *
 */
@XmlRootElement(name = "feed")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(propOrder = {"id", "title", "updated", "selfLink", "entries"})
public class ODataFeed implements ODataBase {
	// Set the xmlbase (absolute path to self hosted root service)
	private String xmlBase;
	// Set namespace (XMLNS)
	private String namespace = "http://www.w3.org/2005/Atom";
	// Entry info (Id, title, updated, scope, self link)
	private ODataProperty title;
	// Marked as the XML ID of the feed; expansion overwrites it with the base URL followed by the
	// link href.
	private String id;
	private Date updated;
	// Written as a single link element, so a feed carries at most one link.
	private ODataLink selfLink;
	// Feed entities, containing entries/properties
	private List<ODataEntry> entries;
	// Feed titles
	public static String COMPONENT_PRESENTATION_FEED_TITLE = "Component presentation feed";
	// Title strings for the different feed kinds; being static, they hold one value shared by
	// every feed.
	public static String COMPONENT_TITLE = "Component feed";
	public static String PAGE_TITLE = "Page feed";
	public static String PAGE_CONTENT_TITLE = "Page content feed";
	public static String KEYWORD_TITLE = "Keyword feed";
	public static String PUBLICATION_TITLE = "Publication feed";
	public static String STRUCUTRE_GROUPS_TITLE = "Structure groups feed";
	public static String TEMPLATE_FEED_TITLE = "Template feed";
	public static String SCHEMA_TITLE = "Schema feed";
	public static String BINARIES_TITLE = "Binaries feed";
	public static String BINARYVARIANTS_TITLE = "Binary Variants feed";
	public static String CUSTOMMETA_FEED_TITLE = "CustomMeta feed";

	public ODataFeed() {
		// Empty constructor needed by JAX-B
	}

	public ODataFeed(String title, String id, String baseUrl) {
		// The title is wrapped as an ODataProperty of type text; updated, self link and entries
		// stay unset until set separately.
		this.id = id;
		this.title = new ODataProperty(title, "text");
		this.xmlBase = baseUrl;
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

	@XmlElement
	public ODataProperty getTitle() {
		return title;
	}

	public void setTitle(ODataProperty title) {
		this.title = title;
	}

	@XmlID
	@XmlElement
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlElement
	public String getUpdated() {
		// Same formatting as the entry: an offset like -0500 becomes -05:00 by inserting a colon
		// two characters before the end.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		String formattedDate = df.format(updated);
		StringBuilder dateFormatBuilder = new StringBuilder(formattedDate);
		dateFormatBuilder.insert(formattedDate.length() - 2, ':');
		return dateFormatBuilder.toString();
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	@XmlElement(name = "link")
	public ODataLink getSelfLink() {
		return selfLink;
	}

	public void setSelfLink(ODataLink selfLink) {
		this.selfLink = selfLink;
	}

	@XmlElement(name = "entry")
	public List<ODataEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<ODataEntry> entries) {
		this.entries = entries;
	}

	public void addEntry(ODataEntry entry) {
		// The list is created on first add, so getEntries returns null for a feed with no entries
		// added or set.
		if (entries == null) {
			this.entries = new ArrayList<>();
		}
		entries.add(entry);
	}

	@Override
	@Transient
	public ODataBaseType getBaseType() {
		// Callers switch on this value before casting to ODataFeed.
		return ODataBaseType.FEED;
	}
}
