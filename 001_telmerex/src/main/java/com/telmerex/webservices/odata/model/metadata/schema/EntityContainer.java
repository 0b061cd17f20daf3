/*
 * Models the EntityContainer element, which lists entity sets, association sets and function
 * imports. Entities arrive through addEntity, which MetadataSchema.addEntity calls. Entity sets
 * and association sets are not stored: each getter call recomputes them from the entities, so
 * relations added to an entity after it was registered still appear. Both constructors give the
 * container the constant name and flag it as the default container.
 */
package com.telmerex.webservices.odata.model.metadata.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * <code>
 * @startuml
 * EntityContainer - EntitySet: <b>contains [1..n] EntitySets based on added Entity elements</b>
 * @enduml
 * </code>
 */
public class EntityContainer {

  private static final String DEFAULT_CONTAINER_NAME = "ContentDeliveryService";

  private String name;

  private boolean defaultContainer;

  private List<Entity> entities = new ArrayList<Entity>();

  private List<FunctionImport> functionImportList = new ArrayList<FunctionImport>();

  private String namespace;

  public EntityContainer() {
    this.name = DEFAULT_CONTAINER_NAME;
    this.defaultContainer = true;
  }

  /**
   * The namespace prefixes each entity set's EntityType, giving for example
   * "Telmerex.ContentDelivery.Page".
   */
  public EntityContainer(String namespace) {
    this();
    this.namespace = namespace;
  }

  /**
   * @return the name
   */
  @XmlAttribute(name = "Name")
  public String getName() {
    return this.name;
  }

  /**
   * @return the defaultEntityContainer
   */
  @XmlAttribute(name = "IsDefaultEntityContainer", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
  public boolean isDefaultContainer() {
    return this.defaultContainer;
  }

  @XmlElement(name = "FunctionImport")
  public List<FunctionImport> getFunctionImport() {
    return functionImportList;
  }

  /**
   * Imports are written in the order they were added.
   */
  public void addFuntionImport(FunctionImport functionImport) {
    functionImportList.add(functionImport);
  }

  /**
   * @return the entitySet
   */
  @XmlElement(name = "EntitySet")
  public List<EntitySet> getEntitySet() {
    List<EntitySet> entitySets = new ArrayList<EntitySet>();

    for (Entity entity : entities) {
      // Example: an entity named Page with plural name Pages yields the set Pages of type NS.Page
      // when the namespace is NS.
      entitySets.add(new EntitySet(entity.getPluralName(), namespace + "." + entity.getName()));
    }

    return entitySets;

  }

  /**
   * Add entity to container
   * 
   * @param entity
   */
  public void addEntity(Entity entity) {
    entities.add(entity);
  }

  @XmlElement(name = "AssociationSet")
  public List<AssociationSet> getAssociationSet() {
    List<AssociationSet> associationSets = new ArrayList<AssociationSet>();

    for (Entity entity : entities) {
      // The order follows entity registration first, then each entity's own relation order.
      associationSets.addAll(entity.getAssociationSets());
    }

    return associationSets;
  }

}
