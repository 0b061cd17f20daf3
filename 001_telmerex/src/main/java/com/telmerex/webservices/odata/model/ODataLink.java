package com.telmerex.webservices.odata.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Atom link of an entry or feed: rel, type, title and a relative href. An expanded link carries
 * its inline feed or entry as an m:inline child.
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ODataLink {

    private String rel;

    private String type;

    private String title;

    private String href;

    private ODataInlineFeed linkedFeed;

    public ODataLink() {
        // Empty constructor needed by JAX-B
    }

    @XmlAttribute(name = "rel")
    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    @XmlAttribute(name = "type")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @XmlAttribute(name = "title")
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @XmlAttribute(name = "href")
    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    @XmlElement(name = "inline", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
    public ODataInlineFeed getLinkedFeed() {
        return linkedFeed;
    }

    public void setLinkedFeed(ODataInlineFeed linkedFeed) {
        this.linkedFeed = linkedFeed;
    }
}
