package com.telmerex.webservices.odata.model.metadata.schema;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * {@link EntitySet} are added to {@link EntityContainer}.
 */
public class EntitySet {

  private String name;

  private String entityType;

  /**
   * JAXB needs a no-argument constructor. This one leaves both fields null.
   */
  public EntitySet() {
  }

  /**
   * @param name
   * @param type
   */
  public EntitySet(String name, String type) {
    this.name = name;
    this.entityType = type;
  }

  /**
   * @return the name
   */
  @XmlAttribute(name = "Name")
  public String getName() {
    return name;
  }

  /**
   * @return the entityType
   */
  @XmlAttribute(name = "EntityType")
  public String getEntityType() {
    return entityType;
  }

}
