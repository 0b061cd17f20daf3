/*
 * Models an Atom feed that JAXB writes as the root element "feed", with children ordered id,
 * title, updated, link, entry. Entries are added one at a time through addEntry or replaced as a
 * list. The three-argument constructor sets id, a text-typed title and the base URL, and the
 * namespace defaults to the Atom namespace. The updated value is formatted on read in the same way
 * as in ODataEntry.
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

@XmlRootElement(name = "feed")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(propOrder = { "id", "title", "updated", "selfLink", "entries" })
public class ODataFeed implements ODataBase {

    private String xmlBase;
    // Default Atom namespace, written as the xmlns attribute unless replaced through setNamespace.
    private String namespace = "http://www.w3.org/2005/Atom";
    private ODataProperty title;
    private String id;
    private Date updated;
    private ODataLink selfLink;
    private List<ODataEntry> entries;


    // Title strings, one per kind of feed, that can be passed as the title argument of the
    // three-argument constructor.
    public static String COMPONENT_PRESENTATION_FEED_TITLE = "Component presentation feed";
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

    }

    // Wraps the title with type "text"; updated, selfLink and entries stay null, and updated must
    // be set before marshalling.
    public ODataFeed(String title, String id, String baseUrl) {
        super();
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

    // Marks id as the JAXB identifier of this object, the value that @XmlIDREF properties
    // elsewhere would refer to.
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
        // Same formatting as ODataEntry.getUpdated: an offset like "+0200" becomes "+02:00" by
        // inserting a colon two characters from the end.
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

    // Creates the list on first use; until then getEntries returns null and no entry elements are
    // written.
    public void addEntry(ODataEntry entry) {
        if (entries == null) {
            entries = new ArrayList<ODataEntry>();
        }
        entries.add(entry);
    }

    @Transient
    public ODataBaseType getBaseType() {

        // No setter and no JAXB annotation, so this getter is not written as XML.
        return ODataBaseType.FEED;
    }

}
