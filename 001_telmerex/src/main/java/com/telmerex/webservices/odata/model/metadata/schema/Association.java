package com.telmerex.webservices.odata.model.metadata.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * This is written as an Association element with a Name attribute and one End child per added end,
 * in the order added.
 */
public class Association {

    private String name;

    private List<AssociationEnd> associationEnds = new ArrayList<AssociationEnd>();

    public Association() {
    }

    @XmlAttribute(name = "Name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement(name = "End")
    public List<AssociationEnd> getAssociationEnds() {
        return associationEnds;
    }

    public void addAssociationEnd(AssociationEnd associationEnd) {
        associationEnds.add(associationEnd);
    }
}
