/*
 * Describes one AssociationSet element for the entity container: Name and Association attributes
 * plus End children, appended in call order. Entity creates these when it builds a relation and
 * adds both ends, and EntityContainer gathers them from every entity when the document is
 * marshalled.
 */
package com.telmerex.webservices.odata.model.metadata.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class AssociationSet {

  private String name;

  private String association;

  private List<AssociationSetEnd> associationSetEnds = new ArrayList<AssociationSetEnd>();

  public AssociationSet() {
  }

  public AssociationSet(String name, String association) {
    this();
    this.name = name;
    this.association = association;
  }

  /**
   * @return the name
   */
  @XmlAttribute(name = "Name")
  public String getName() {
    return name;
  }

  @XmlAttribute(name = "Association")
  public String getAssociation() {
    return association;
  }

  @XmlElement(name = "End")
  public List<AssociationSetEnd> getAssociationSetEnds() {
    return associationSetEnds;
  }

  public void addAssociationSetEnd(AssociationSetEnd associationSetEnd) {
    associationSetEnds.add(associationSetEnd);
  }
}
