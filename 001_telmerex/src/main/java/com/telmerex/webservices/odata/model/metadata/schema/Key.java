/*
 * Models the Key element as an ordered list of PropertyRef children; Entity.addKeyReference
 * appends one for each key property name.
 */
package com.telmerex.webservices.odata.model.metadata.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class Key {

  private List<PropertyRef> propertyRefs = new ArrayList<PropertyRef>();

  @XmlElement(name = "PropertyRef")
  public List<PropertyRef> getPropertyRefs() {
    return propertyRefs;
  }

  public void addPropertyRef(PropertyRef propertyRef) {
    this.propertyRefs.add(propertyRef);
  }
}
