/*
 * Registers the core content-delivery OData area with the web service extension host through the
 * ODataResourceBundleRegistrationService methods. It declares one input element type per entity
 * set or navigation name, binding each to a resolver class and tagging all of them with the same
 * area name. It also supplies the property wrapper classes, the metadata entities and the
 * one-to-one, one-to-many and many-to-many relation lists. The wrapper and input-type lists are
 * built once at class load, and their getters return those same static lists. The entity and
 * relation lists are built anew on each call. Keyword and StructureGroup entities get
 * self-referencing Children and Parent navigations before they are returned.
 */
package com.telmerex.webservices.odata;

import com.telmerex.webservices.extension.ODataResourceBundleRegistrationService;
import com.telmerex.webservices.extension.WebserviceExtensionType;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;
import com.telmerex.webservices.odata.model.metadata.schema.EntityRelation;
import com.telmerex.webservices.odata.model.wrappers.BinaryContentPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.BinaryPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.BinaryVariantPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.ComponentPresentationPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.ComponentPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.CustomMetaPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.ItemMetaPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.KeywordPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.PageContentPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.PagePropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.PropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.PublicationPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.SchemaPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.StructureGroupPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.TemplatePropertyWrapper;
import com.telmerex.webservices.odata.resolver.BinariesResolver;
import com.telmerex.webservices.odata.resolver.BinaryContentsResolver;
import com.telmerex.webservices.odata.resolver.BinaryResolver;
import com.telmerex.webservices.odata.resolver.BinaryVariantsResolver;
import com.telmerex.webservices.odata.resolver.ChildrenResolver;
import com.telmerex.webservices.odata.resolver.ComponentPresentationsResolver;
import com.telmerex.webservices.odata.resolver.ComponentResolver;
import com.telmerex.webservices.odata.resolver.ComponentsResolver;
import com.telmerex.webservices.odata.resolver.CustomMetasResolver;
import com.telmerex.webservices.odata.resolver.KeywordResolver;
import com.telmerex.webservices.odata.resolver.KeywordsResolver;
import com.telmerex.webservices.odata.resolver.PageContentResolver;
import com.telmerex.webservices.odata.resolver.PageContentsResolver;
import com.telmerex.webservices.odata.resolver.PageResolver;
import com.telmerex.webservices.odata.resolver.PagesResolver;
import com.telmerex.webservices.odata.resolver.ParentResolver;
import com.telmerex.webservices.odata.resolver.PublicationsResolver;
import com.telmerex.webservices.odata.resolver.SchemaResolver;
import com.telmerex.webservices.odata.resolver.SchemasResolver;
import com.telmerex.webservices.odata.resolver.StructureGroupResolver;
import com.telmerex.webservices.odata.resolver.StructureGroupsResolver;
import com.telmerex.webservices.odata.resolver.TemplateResolver;
import com.telmerex.webservices.odata.resolver.TemplatesResolver;
import com.telmerex.webservices.odata.schema.BinaryContentEntity;
import com.telmerex.webservices.odata.schema.BinaryEntity;
import com.telmerex.webservices.odata.schema.BinaryVariantEntity;
import com.telmerex.webservices.odata.schema.ComponentEntity;
import com.telmerex.webservices.odata.schema.ComponentPresentationEntity;
import com.telmerex.webservices.odata.schema.CustomMetaEntity;
import com.telmerex.webservices.odata.schema.KeywordEntity;
import com.telmerex.webservices.odata.schema.PageContentEntity;
import com.telmerex.webservices.odata.schema.PageEntity;
import com.telmerex.webservices.odata.schema.PublicationEntity;
import com.telmerex.webservices.odata.schema.SchemaEntity;
import com.telmerex.webservices.odata.schema.StructureGroupEntity;
import com.telmerex.webservices.odata.schema.TemplateEntity;

import java.util.ArrayList;
import java.util.List;

public class DefaultDataTypeBundle implements ODataResourceBundleRegistrationService {

   /**
    * Used as the area of every input type below and returned by getExtensionName, so changing it
    * changes both at once.
    */
   public static final String AREA_NAME = "CD_CORE";
   /**
    * Each constant pairs an element name with its resolver class and a boolean flag; the flag is
    * true on the plural names such as "Binaries" and false on the singular ones such as "Binary",
    * with Children as the one plural name set to false.
    */
   public static final ODataInputElementType BINARIES = new ODataInputElementType("Binaries", BinariesResolver.class, true, AREA_NAME);
   public static final ODataInputElementType BINARYCONTENTS = new ODataInputElementType("BinaryContents", BinaryContentsResolver.class, true, AREA_NAME);
   public static final ODataInputElementType BINARY = new ODataInputElementType("Binary", BinaryResolver.class, false, AREA_NAME);
   public static final ODataInputElementType BINARYVARIANTS = new ODataInputElementType("BinaryVariants", BinaryVariantsResolver.class, true, AREA_NAME);
   public static final ODataInputElementType COMPONENTPRESENTATIONS = new ODataInputElementType("ComponentPresentations", ComponentPresentationsResolver.class, true, AREA_NAME);
   public static final ODataInputElementType COMPONENTS = new ODataInputElementType("Components", ComponentsResolver.class, true, AREA_NAME);
   public static final ODataInputElementType COMPONENT = new ODataInputElementType("Component", ComponentResolver.class, false, AREA_NAME);
   public static final ODataInputElementType CUSTOMMETAS = new ODataInputElementType("CustomMetas", CustomMetasResolver.class, true, AREA_NAME);
   public static final ODataInputElementType PAGES = new ODataInputElementType("Pages", PagesResolver.class, true, AREA_NAME);
   public static final ODataInputElementType PAGE = new ODataInputElementType("Page", PageResolver.class, false, AREA_NAME);
   public static final ODataInputElementType PAGECONTENTS = new ODataInputElementType("PageContents", PageContentsResolver.class, true, AREA_NAME);
   public static final ODataInputElementType PAGECONTENT = new ODataInputElementType("PageContent", PageContentResolver.class, false, AREA_NAME);
   public static final ODataInputElementType PUBLICATIONS = new ODataInputElementType("Publications", PublicationsResolver.class, true, AREA_NAME);
   public static final ODataInputElementType SCHEMAS = new ODataInputElementType("Schemas", SchemasResolver.class, true, AREA_NAME);
   public static final ODataInputElementType SCHEMA = new ODataInputElementType("Schema", SchemaResolver.class, false, AREA_NAME);
   public static final ODataInputElementType STRUCTUREGROUP = new ODataInputElementType("StructureGroup", StructureGroupResolver.class, false, AREA_NAME);
   public static final ODataInputElementType STRUCTUREGROUPS = new ODataInputElementType("StructureGroups", StructureGroupsResolver.class, true, AREA_NAME);
   public static final ODataInputElementType KEYWORD = new ODataInputElementType("Keyword", KeywordResolver.class, false, AREA_NAME);
   /**
    * Children and Parent carry false and have no matching entity of their own; their names match
    * the self navigations added to the Keyword and StructureGroup entities in getMetadataEntities.
    */
   public static final ODataInputElementType CHILDREN = new ODataInputElementType("Children", ChildrenResolver.class, false, AREA_NAME);
   public static final ODataInputElementType PARENT = new ODataInputElementType("Parent", ParentResolver.class, false, AREA_NAME);
   public static final ODataInputElementType KEYWORDS = new ODataInputElementType("Keywords", KeywordsResolver.class, true, AREA_NAME);
   public static final ODataInputElementType TEMPLATES = new ODataInputElementType("Templates", TemplatesResolver.class, true, AREA_NAME);
   public static final ODataInputElementType TEMPLATE = new ODataInputElementType("Template", TemplateResolver.class, false, AREA_NAME);

   /**
    * Filled by the static block below and returned as is by getPropertyWrappers, so every caller
    * receives this one list instance and any change a caller makes is seen by later callers.
    */
   private static List<Class<? extends PropertyWrapper>> PROPERTY_WRAPPERS = new ArrayList<Class<? extends PropertyWrapper>>();

   /**
    * Fourteen wrappers are listed: one for each of the thirteen entities in getMetadataEntities,
    * plus ItemMetaPropertyWrapper, which has no entity of its own in that list.
    */
   static
   {
      PROPERTY_WRAPPERS.add(BinaryPropertyWrapper.class);
      PROPERTY_WRAPPERS.add(BinaryContentPropertyWrapper.class);
      PROPERTY_WRAPPERS.add(BinaryVariantPropertyWrapper.class);
      PROPERTY_WRAPPERS.add(ComponentPresentationPropertyWrapper.class);
      PROPERTY_WRAPPERS.add(ComponentPropertyWrapper.class);
      PROPERTY_WRAPPERS.add(CustomMetaPropertyWrapper.class);
      PROPERTY_WRAPPERS.add(ItemMetaPropertyWrapper.class);
      PROPERTY_WRAPPERS.add(KeywordPropertyWrapper.class);
      PROPERTY_WRAPPERS.add(PageContentPropertyWrapper.class);
      PROPERTY_WRAPPERS.add(PagePropertyWrapper.class);
      PROPERTY_WRAPPERS.add(PublicationPropertyWrapper.class);
      PROPERTY_WRAPPERS.add(SchemaPropertyWrapper.class);
      PROPERTY_WRAPPERS.add(StructureGroupPropertyWrapper.class);
      PROPERTY_WRAPPERS.add(TemplatePropertyWrapper.class);
   }

   /**
    * Holds each of the 23 constants declared above exactly once; a new constant must also be added
    * in the block below, or getRegistrationEntries will not return it.
    */
   private static List<ODataInputElementType> INPUT_TYPES;

   static {
      // Static initializers run in textual order, so the constants above already hold their
      // objects when this block runs; this block has to stay below their declarations.
      INPUT_TYPES = new ArrayList<ODataInputElementType>();
      INPUT_TYPES.add(BINARIES);
      INPUT_TYPES.add(BINARYCONTENTS);
      INPUT_TYPES.add(BINARY);
      INPUT_TYPES.add(BINARYVARIANTS);
      INPUT_TYPES.add(COMPONENTPRESENTATIONS);
      INPUT_TYPES.add(COMPONENTS);
      INPUT_TYPES.add(COMPONENT);
      INPUT_TYPES.add(CUSTOMMETAS);
      INPUT_TYPES.add(PAGES);
      INPUT_TYPES.add(PAGE);
      INPUT_TYPES.add(PAGECONTENTS);
      INPUT_TYPES.add(PAGECONTENT);
      INPUT_TYPES.add(PUBLICATIONS);
      INPUT_TYPES.add(SCHEMA);
      INPUT_TYPES.add(SCHEMAS);
      INPUT_TYPES.add(STRUCTUREGROUP);
      INPUT_TYPES.add(STRUCTUREGROUPS);
      INPUT_TYPES.add(KEYWORD);
      INPUT_TYPES.add(CHILDREN);
      INPUT_TYPES.add(PARENT);
      INPUT_TYPES.add(KEYWORDS);
      INPUT_TYPES.add(TEMPLATES);
      INPUT_TYPES.add(TEMPLATE);
   }

   @Override
   public WebserviceExtensionType getExtensionType() {
      // The type is fixed as ResourceResolver for this bundle, whatever the area name is.
      return WebserviceExtensionType.ResourceResolver;
   }

   @Override
   public String getExtensionName() {
      return AREA_NAME;
   }

   @Override
   public List<Class<? extends PropertyWrapper>> getPropertyWrappers() {
      // Returns the shared static list itself, not a copy built per call.
      return PROPERTY_WRAPPERS;
   }

   @Override
   public List<Entity> getMetadataEntities() {
      // A new list and new entity objects are created on every call, so adding the self
      // navigations below never affects entities handed out by an earlier call.
      List<Entity> entities = new ArrayList<Entity>();
      KeywordEntity keywordEntity = new KeywordEntity();
      StructureGroupEntity structureGroupEntity = new StructureGroupEntity();
      // Only Keyword and StructureGroup get self navigations, and each gets both directions in the
      // "Telmerex.ContentDelivery" namespace: a to-many "Children" with the extra true flag and a
      // to-one "Parent". They are set up before the entities are added to the list.
      keywordEntity.addToManySelf("Telmerex.ContentDelivery", "Children", true);
      keywordEntity.addToOneSelf("Telmerex.ContentDelivery", "Parent");
      structureGroupEntity.addToManySelf("Telmerex.ContentDelivery", "Children", true);
      structureGroupEntity.addToOneSelf("Telmerex.ContentDelivery", "Parent");
      // Thirteen entities are returned. Keyword and StructureGroup are the preconfigured instances
      // from above; the rest are default-constructed.
      entities.add(new BinaryEntity());
      entities.add(new BinaryContentEntity());
      entities.add(new BinaryVariantEntity());
      entities.add(new ComponentEntity());
      entities.add(new ComponentPresentationEntity());
      entities.add(new CustomMetaEntity());
      entities.add(keywordEntity);
      entities.add(structureGroupEntity);
      entities.add(new PageContentEntity());
      entities.add(new PageEntity());
      entities.add(new PublicationEntity());
      entities.add(new SchemaEntity());
      entities.add(new TemplateEntity());
      return entities;
   }

   @Override
   public  List<ODataInputElementType> getRegistrationEntries() {
       // Like getPropertyWrappers, this returns the shared static list built at class load.
       return INPUT_TYPES;
   }

   @Override
   public List<EntityRelation> getOneToOneRelationships() {
       // Page with PageContent is the only one-to-one pair. Entities are named by plain strings
       // that match the singular input type names.
       List<EntityRelation> entityRelations = new ArrayList<EntityRelation>();
       entityRelations.add(new EntityRelation("Page", "PageContent"));
       return entityRelations;
   }

   @Override
   public List<EntityRelation> getOneToManyRelationships() {
      // Nineteen pairs are built on each call. Publication is the first entity in eleven of them,
      // and CustomMeta is the second entity with Publication, Page, Component and Keyword.
      // PageContent relates to Publication here and to Page in the one-to-one list.
      List<EntityRelation> entityRelations = new ArrayList<EntityRelation>();
      entityRelations.add(new EntityRelation("Publication", "Page"));
      entityRelations.add(new EntityRelation("Publication", "Component"));
      entityRelations.add(new EntityRelation("Publication", "PageContent"));
      entityRelations.add(new EntityRelation("Publication", "Schema"));
      entityRelations.add(new EntityRelation("Publication", "Template"));
      entityRelations.add(new EntityRelation("Publication", "Keyword"));
      entityRelations.add(new EntityRelation("Publication", "ComponentPresentation"));
      entityRelations.add(new EntityRelation("Publication", "CustomMeta"));
      entityRelations.add(new EntityRelation("Publication", "Binary"));
      entityRelations.add(new EntityRelation("Publication", "BinaryVariant"));
      entityRelations.add(new EntityRelation("Publication", "StructureGroup"));
      entityRelations.add(new EntityRelation("Schema", "Component"));
      entityRelations.add(new EntityRelation("Component", "ComponentPresentation"));
      entityRelations.add(new EntityRelation("Template", "ComponentPresentation"));
      entityRelations.add(new EntityRelation("Page", "CustomMeta"));
      entityRelations.add(new EntityRelation("Component", "CustomMeta"));
      entityRelations.add(new EntityRelation("Keyword", "CustomMeta"));
      entityRelations.add(new EntityRelation("Binary", "BinaryVariant"));
      // StructureGroup pairs with Page here, besides its own Children and Parent self navigations
      // in getMetadataEntities.
      entityRelations.add(new EntityRelation("StructureGroup", "Page"));
      return entityRelations;
   }

   @Override
   public List<EntityRelation> getManyToManyRelationships() {
      // Only three pairs are many-to-many: Keyword with Component, Keyword with Page, and Page
      // with ComponentPresentation. Component and ComponentPresentation are linked one-to-many
      // instead.
      List<EntityRelation> entityRelations = new ArrayList<EntityRelation>();
      entityRelations.add(new EntityRelation("Keyword", "Component"));
      entityRelations.add(new EntityRelation("Keyword", "Page"));
      entityRelations.add(new EntityRelation("Page", "ComponentPresentation"));
      return  entityRelations;
   }

   @Override
   public String getContentType() {
     // This bundle supplies no content type, so callers of getContentType get null and must handle
     // it.
     return null;
   }
}
