/*
 * Models an EntityType element and also builds the relations between entity types. Subclasses fill
 * properties and key references through the protected helpers. Each relation method creates an
 * Association and an AssociationSet kept on this entity, plus navigation properties on one or both
 * sides. Associations and association sets are hidden from this element's own output;
 * MetadataSchema and EntityContainer collect them from all entities, so they appear at schema and
 * container level. The plural name is hidden as well and only feeds entity set and association set
 * names.
 */
package com.telmerex.webservices.odata.model.metadata.schema;

import com.telmerex.webservices.odata.model.ODataType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * <code>
 * @startuml
 * Entity - Key : <b>contains [0..1] Key elements</b>
 * Entity - Property : <b>contains [0..n] Property elements</b>
 * Entity - Association : <b>contains [0..n] Association elements</b>
 * Entity - AssociationSet : <b>contains [0..n] AssociationSet elements</b>
 * @enduml
 * </code>
 */
public class Entity {

  private String name;

  private String pluralName;

  private List<Property> properties;

  private List<NavigationProperty> navigationProperties;

  /**
   * Created eagerly so addKeyReference can append without a null check; an entity with no key
   * references still writes an empty Key element.
   */
  private Key key = new Key();

  private List<Association> associations;

  private List<AssociationSet> associationSets;

  /**
   * Left null by the other constructors, and a null Boolean leaves the HasStream attribute out of
   * the output.
   */
  private Boolean hasStream;

  protected Entity(String name, String pluralName) {
    this();
    this.name = name;
    this.pluralName = pluralName;
  }

  protected Entity(String name, String pluralName, Boolean hasStream) {
    this();
    this.name = name;
    this.pluralName = pluralName;
    this.hasStream = hasStream;
  }

  /**
   * Every constructor runs this first, so all four lists exist before any add method is called.
   */
  public Entity() {
    properties = new ArrayList<Property>();
    associations = new ArrayList<Association>();
    navigationProperties = new ArrayList<NavigationProperty>();
    associationSets = new ArrayList<AssociationSet>();
  }

  /**
   * @return the properties
   */
  @XmlElement(name = "Property")
  public List<Property> getProperties() {
    return properties;
  }

  /**
   * @return the name
   */
  @XmlAttribute(name = "Name")
  public String getName() {
    return name;
  }

  @XmlAttribute(name = "HasStream", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
  public Boolean getHasStream() {
    return hasStream;
  }

  @XmlTransient
  protected String getPluralName() {
    return pluralName;
  }

  /**
   * @return the listof key references
   */
  @XmlElement(name = "Key")
  public Key getKey() {
    return key;
  }

  @XmlElement(name = "NavigationProperty")
  public List<NavigationProperty> getNavigationProperties() {
    return navigationProperties;
  }

  public void addNavigationProperty(NavigationProperty navigationProperty) {
    navigationProperties.add(navigationProperty);
  }

  /**
   * These overloads differ only in the bidirectional and mandatory flags they pass; with
   * bidirectional false the target entity gets no back navigation property.
   */
  public void addToMany(Entity manyEntity, String namespace, boolean bidirectional) {
    createRelation(this, false, manyEntity, true, namespace, bidirectional, true, null);
  }

  public void addToMany(Entity manyEntity, String namespace, boolean bidirectional, boolean mandatory) {
    createRelation(this, false, manyEntity, true, namespace, bidirectional, mandatory, null);
  }

  public void addToMany(Entity manyEntity, String namespace) {
    createRelation(this, false, manyEntity, true, namespace, true, true, null);
  }

  public void addManyToMany(Entity manyEntity, String namespace) {
    createRelation(this, true, manyEntity, true, namespace, true, true, null);
  }

  public void addOneToOne(Entity toOneEntity, String namespace) {
    createRelation(this, false, toOneEntity, false, namespace, true, true, null);
  }

  /**
   * Passes many as false, so the related end gets multiplicity 1.
   */
  public void addToOneSelf(String namespace, String relationName) {
    addToManySelf(namespace, relationName, false);
  }

  /**
   * Example: entity Page with relationName Parent gives roles Page_Parent and Parent_Page and
   * association Page_Parent_Parent_Page. The Parent_Page end has multiplicity * when many is set
   * and 1 otherwise, and the other end is always 1. Both ends share one type, both set ends use
   * this entity's plural name, and no back navigation property is added.
   */
  public void addToManySelf(String namespace, String relationName, boolean many) {
    Association association = new Association();
    String oneToManyRole = getName() + "_" + relationName;
    String type = namespace + "." + getName();
    String manyToOneRole = relationName + "_" + getName();
    String associationName = oneToManyRole + "_" + manyToOneRole;
    association.setName(associationName);
    String modifier = many ? "*" : "1";
    association.addAssociationEnd(new AssociationEnd(manyToOneRole, type, modifier));
    association.addAssociationEnd(new AssociationEnd(oneToManyRole, type, "1"));
    associations.add(association);
    String relation = namespace + "." + associationName;
    navigationProperties.add(new NavigationProperty(relationName, relation, oneToManyRole, manyToOneRole));

    AssociationSet associationSet = new AssociationSet(getPluralName() + "_" + relationName, relation);
    associationSets.add(associationSet);
    associationSet.addAssociationSetEnd(new AssociationSetEnd(manyToOneRole, getPluralName()));
    associationSet.addAssociationSetEnd(new AssociationSetEnd(oneToManyRole, getPluralName()));
  }

  /**
   * Example: Page to Component in namespace NS gives roles Page_Component (source) and
   * Component_Page (target), association Page_Component_Component_Page and relation
   * NS.Page_Component_Component_Page. Each end is * when that side is many, otherwise 1 if
   * mandatory and 0..1 if not. So addToMany yields target * and source 1, addOneToOne yields 1 and
   * 1, and addManyToMany yields * and *.
   */
  private void createRelation(Entity fromEntity, boolean fromMany, Entity toEntity, boolean toMany, String namespace,
          boolean bidirectional, boolean mandatory, String relationName) {
    Association association = new Association();
    String oneToManyRole = fromEntity.getName() + "_" + toEntity.getName();
    String oneToManyType = namespace + "." + fromEntity.getName();

    // role and type of the target side
    String manyToOneRole = toEntity.getName() + "_" + fromEntity.getName();
    String manyToOneType = namespace + "." + toEntity.getName();

    String associationName = oneToManyRole + "_" + manyToOneRole;
    association.setName(associationName);

    // modifier for binding
    String toModifier = toMany ? "*" : (mandatory ? "1" : "0..1");
    String fromModifier = fromMany ? "*" : (mandatory ? "1" : "0..1");

    // create relations
    association.addAssociationEnd(new AssociationEnd(manyToOneRole, manyToOneType, toModifier));
    association.addAssociationEnd(new AssociationEnd(oneToManyRole, oneToManyType, fromModifier));
    associations.add(association);

    // navigation name for item to Many
    String navigationName = toMany ? toEntity.getPluralName() : toEntity.getName();

    // create navigation
    String relation = namespace + "." + associationName;
    navigationProperties.add(new NavigationProperty(navigationName, relation, oneToManyRole, manyToOneRole));

    // associations for namespace
    AssociationSet associationSet = new AssociationSet(fromEntity.getPluralName() + "_" + navigationName, relation);
    associationSets.add(associationSet);

    // association end points
    associationSet.addAssociationSetEnd(new AssociationSetEnd(manyToOneRole, toEntity.getPluralName()));
    associationSet.addAssociationSetEnd(new AssociationSetEnd(oneToManyRole, fromEntity.getPluralName()));

    // navigation back from the target entity
    if (bidirectional) {
      // navigation name for item from Many
      navigationName = fromMany ? fromEntity.getPluralName() : fromEntity.getName();
      // The back navigation reuses the same relation with the two roles swapped, and it takes the
      // source's plural name only when the source side is many, which is the case for
      // addManyToMany.
      toEntity.addNavigationProperty(new NavigationProperty(navigationName, relation, manyToOneRole, oneToManyRole));
    }
  }

  @XmlTransient
  public List<Association> getAssociations() {
    return associations;
  }

  @XmlTransient
  public List<AssociationSet> getAssociationSets() {
    return associationSets;
  }

  /**
   * Add a key reference
   * 
   * @param propertyRef
   */
  protected void addKeyReference(String propertyRef) {
    key.addPropertyRef(new PropertyRef(propertyRef));
  }

  /**
   * Add a property
   * 
   * @param name
   * @param type
   * @param nullable
   */
  protected void addProperty(String name, ODataType type, boolean nullable) {
    Property property = new Property();
    property.setName(name);
    property.setNullable(nullable);
    property.setType(type.getODataType());

    properties.add(property);
  }

  /**
   * Adds eleven shared item properties in a fixed order; only ItemId, PublicationId and Author are
   * non-nullable, and no key reference is added here.
   */
  protected void addItemMetaProperties() {
    addProperty("Title", ODataType.STRING, true);
    addProperty("ItemId", ODataType.INT32, false);
    addProperty("PublicationId", ODataType.INT32, false);
    addProperty("MajorVersion", ODataType.INT32, true);
    addProperty("MinorVersion", ODataType.INT32, true);
    addProperty("OwningPublication", ODataType.INT32, true);
    addProperty("CreationDate", ODataType.DATETIME, true);
    addProperty("InitialPublishDate", ODataType.DATETIME, true);
    addProperty("LastPublishDate", ODataType.DATETIME, true);
    addProperty("Author", ODataType.STRING, false);
    addProperty("ModificationDate", ODataType.DATETIME, true);
  }

}
