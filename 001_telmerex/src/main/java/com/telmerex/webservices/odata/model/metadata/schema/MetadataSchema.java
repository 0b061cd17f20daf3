/*
 * Models the Schema element: entity types, their associations and one entity container, written in
 * that order as propOrder fixes. Registering an entity through addEntity puts it both in the
 * EntityType list and in the container, and the container entry is what makes its entity set
 * appear. Appending to the list from getEntities directly would skip the container.
 */
package com.telmerex.webservices.odata.model.metadata.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <code>
 * @startuml
 * MetadataSchema - EntityType : <b>contains [1..n] EntityType elements</b>
 * MetadataSchema - Association : <b>contains [0..n] Association elements</b>
 * MetadataSchema - EntityContainer : <b>contains [1..1] EntityContainer element</b>
 * @enduml
 * </code>
 */
@XmlType(propOrder = { "entities", "associations", "entityContainer" })
public class MetadataSchema {

  private List<Entity> entities;

  private EntityContainer entityContainer;

  private String namespace;

  private String defaultNamespace = "http://schemas.microsoft.com/ado/2007/05/edm";

  public MetadataSchema() {
    entities = new ArrayList<Entity>();
    entityContainer = new EntityContainer();
  }

  // The namespace goes both to the Namespace attribute and to the container, which prefixes entity
  // set types with it; the no-argument constructor leaves both unset.
  public MetadataSchema(String namespace) {
    entities = new ArrayList<Entity>();
    entityContainer = new EntityContainer(namespace);
    this.namespace = namespace;
  }

  /**
   * @return the namespace
   */
  @XmlAttribute(name = "Namespace")
  public String getNamespace() {
    return namespace;
  }

  /**
   * @return the xmlns
   */
  @XmlAttribute(name = "xmlns")
  public String getDefaultNamespace() {
    return defaultNamespace;
  }

  /**
   * @return the entity
   */
  @XmlElement(name = "EntityType")
  public List<Entity> getEntities() {
    return entities;
  }

  // Returns its argument typed as its own subtype, so a caller can register an entity and keep a
  // typed reference in one step.
  public <T extends Entity> T addEntity(T entity) {
    entities.add(entity);
    entityContainer.addEntity(entity);

    return entity;
  }

  @XmlElement(name = "Association")
  public List<Association> getAssociations() {
    // Gathered fresh on each call from every registered entity, in registration order.
    List<Association> associations = new ArrayList<Association>();

    for (Entity entity : entities) {
      associations.addAll(entity.getAssociations());
    }

    return associations;
  }

  /**
   * @return the entitySet
   */
  @XmlElement(name = "EntityContainer")
  public EntityContainer getEntityContainer() {
    return entityContainer;
  }
}
