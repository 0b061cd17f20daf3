package com.telmerex.webservices.odata.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Atom category of an entry. The term is the entity type name, e.g. "Telmerex.ContentDelivery.Page",
 * and the scheme is the fixed OData data services scheme.
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ODataCategory {

    public static final String SCHEME = "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme";

    private String term;

    public ODataCategory() {
        // Empty constructor needed by JAX-B
    }

    public ODataCategory(String term) {
        this.term = term;
    }

    @XmlAttribute(name = "term")
    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    @XmlAttribute(name = "scheme")
    public String getScheme() {
        return SCHEME;
    }
}
