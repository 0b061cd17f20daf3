package com.telmerex.webservices.odata.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Atom author of an entry, written as an author element with one name child.
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ODataAuthor {

    private String name;

    /**
     * The name starts empty, so the name element is still written.
     */
    public ODataAuthor() {
        this.name = "";
    }

    public ODataAuthor(String name) {
        this.name = name;
    }

    @XmlElement(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
