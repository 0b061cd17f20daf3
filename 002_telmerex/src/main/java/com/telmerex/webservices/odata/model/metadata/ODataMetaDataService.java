/*
 * Builds the OData metadata document (a JAXB Edmx root whose DataServices element holds one
 * schema) and keeps it in a static field shared by every caller. The build runs in a fixed order:
 * the twelve core entities first, then entities supplied by extension services, then the core
 * relationships, then extension relationships looked up by entity name, and last the function
 * imports from service-operation extensions. When an extension fails to load, that step is logged
 * and skipped, and the build continues.
 */
package com.telmerex.webservices.odata.model.metadata;

import com.telmerex.util.ServiceExtensionException;
import com.telmerex.util.ServiceExtensionLoader;
import com.telmerex.webservices.extension.ODataEntryRegistrationService;
import com.telmerex.webservices.extension.ODataServiceOperation;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;
import com.telmerex.webservices.odata.model.metadata.schema.FunctionImport;
import com.telmerex.webservices.odata.model.metadata.schema.MetadataSchema;
import com.telmerex.webservices.odata.model.metadata.schema.entities.BinaryEntity;
import com.telmerex.webservices.odata.model.metadata.schema.entities.BinaryVariantEntity;
import com.telmerex.webservices.odata.model.metadata.schema.entities.ComponentEntity;
import com.telmerex.webservices.odata.model.metadata.schema.entities.ComponentPresentationEntity;
import com.telmerex.webservices.odata.model.metadata.schema.entities.CustomMetaEntity;
import com.telmerex.webservices.odata.model.metadata.schema.entities.KeywordEntity;
import com.telmerex.webservices.odata.model.metadata.schema.entities.PageContentEntity;
import com.telmerex.webservices.odata.model.metadata.schema.entities.PageEntity;
import com.telmerex.webservices.odata.model.metadata.schema.entities.PublicationEntity;
import com.telmerex.webservices.odata.model.metadata.schema.entities.SchemaEntity;
import com.telmerex.webservices.odata.model.metadata.schema.entities.StructureGroupEntity;
import com.telmerex.webservices.odata.model.metadata.schema.entities.TemplateEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PUBLIC_MEMBER binds public getter/setter pairs, so the private dataservice field is marshalled
 * through getDataservice and its element name comes from the annotation there.
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlRootElement(name = "Edmx", namespace = "http://schemas.microsoft.com/ado/2007/06/edmx")
public class ODataMetaDataService {

    /**
     * Used as the schema namespace and passed to every relationship call below, core and extension
     * alike.
     */
    public static final String NAMESPACE = "Telmerex.ContentDelivery";
    private static final Logger LOG = LoggerFactory.getLogger(ODataMetaDataService.class);

    // built once and shared
    private static ODataMetaDataService INSTANCE;

    /**
     * Initialised eagerly so that getDataservice().setSchema(...) in constructMetaDataDocument can
     * be called straight after construction.
     */
    private DataService dataservice = new DataService();

    /**
     * Private, so application code gets an instance only through constructMetaDataDocument.
     */
    private ODataMetaDataService(){
    }

    @XmlElement(name = "DataServices", namespace = "http://schemas.microsoft.com/ado/2007/06/edmx")
    public DataService getDataservice() {
        return dataservice;
    }

    public void setDataservice(DataService dataservice) {
        this.dataservice = dataservice;
    }

    /**
     * Builds the metadata document on first call, including entities, relationships and function imports
     * registered by extensions, and returns the cached instance afterwards.
     */
    public static synchronized ODataMetaDataService constructMetaDataDocument() {
        // The method is synchronized on the class, so concurrent first callers build the document
        // only once; later calls skip straight to the return.
        if (INSTANCE == null) {
            ODataMetaDataService metaDataService = new ODataMetaDataService();

            MetadataSchema schema = new MetadataSchema(NAMESPACE);
            metaDataService.getDataservice().setSchema(schema);

            // creating entity: Page
            PageEntity pageEntity = schema.addEntity(new PageEntity());

            // creating entity: PageContent
            PageContentEntity pageContentEntity = schema.addEntity(new PageContentEntity());

            // creating entity: Component
            ComponentEntity componentEntity = schema.addEntity(new ComponentEntity());

            // creating entity: Publication
            PublicationEntity pubEntity = schema.addEntity(new PublicationEntity());

            // creating entity: Schema
            SchemaEntity schemaEntity = schema.addEntity(new SchemaEntity());

            // creating entity: Template
            TemplateEntity templateEntity = schema.addEntity(new TemplateEntity());

            // creating entity: Keyword
            KeywordEntity keywordEntity = schema.addEntity(new KeywordEntity());

            // creating entity: ComponentPresentation
            ComponentPresentationEntity cpEntity = schema.addEntity(new ComponentPresentationEntity());

            // creating entity: CustomMeta
            CustomMetaEntity cmEntity = schema.addEntity(new CustomMetaEntity());

            // creating entity: Binary
            BinaryEntity binaryEntity = schema.addEntity(new BinaryEntity());

            // BinaryVariant and StructureGroup must be added here with the other core entities
            // because the relationship calls below reference them.
            BinaryVariantEntity binaryVariantEntity = schema.addEntity(new BinaryVariantEntity());

            StructureGroupEntity structureGroupEntity = schema.addEntity(new StructureGroupEntity());

            // Extension entities are added before any relationship exists, so both core and
            // extension relationship steps can find them by name; services whose getMetadataEntity
            // returns null add no entity here and get no relationships later.
            try {
                for (ODataEntryRegistrationService service : ServiceExtensionLoader.load(ODataEntryRegistrationService.class)) {
                    if (service.getMetadataEntity() != null) {
                        LOG.info("Adding meta data entity of type: {}", service.getResolverName());
                        schema.addEntity(service.getMetadataEntity());
                    }
                }
            } catch (ServiceExtensionException e) {
                LOG.error("An error occurred while loading extension (adding entities).", e);
            }

            // Some of entity relationships, defined for core are required before extension's can be added
            // as extension might depend on these relationships.
            schemaEntity.addToMany(componentEntity, NAMESPACE);

            // Both Component and Template have a to-many link to ComponentPresentation, so a
            // presentation is reachable from either side of its composite key.
            componentEntity.addToMany(cpEntity, NAMESPACE);

            templateEntity.addToMany(cpEntity, NAMESPACE);

            // Pages link to ComponentPresentation many-to-many, while components and templates
            // above use to-many.
            pageEntity.addManyToMany(cpEntity, NAMESPACE);

            pageEntity.addToMany(cmEntity, NAMESPACE, true, false);

            componentEntity.addToMany(cmEntity, NAMESPACE, true, false);

            binaryEntity.addToMany(binaryVariantEntity, NAMESPACE);

            // StructureGroup owns its pages through a to-many link.
            structureGroupEntity.addToMany(pageEntity, NAMESPACE);


            // one to one relationships between entities

            pageEntity.addOneToOne(pageContentEntity, NAMESPACE);


            // keyword and structure group relationships

            keywordEntity.addManyToMany(componentEntity, NAMESPACE);

            keywordEntity.addManyToMany(pageEntity, NAMESPACE);

            keywordEntity.addToMany(cmEntity, NAMESPACE);

            // Together with the Parent link below, this makes the keyword tree navigable both
            // downwards and upwards; structure groups get the same pair.
            keywordEntity.addToManySelf(NAMESPACE, "Children", true);

            keywordEntity.addToOneSelf(NAMESPACE, "Parent");

            structureGroupEntity.addToManySelf(NAMESPACE, "Children", true);

            structureGroupEntity.addToOneSelf(NAMESPACE, "Parent");


            // 1 to many relationships from Publication object

            pubEntity.addToMany(pageEntity, NAMESPACE, false);

            // Publication gets a to-many link to each of the other eleven core entities, each
            // passing false as the extra flag.
            pubEntity.addToMany(componentEntity, NAMESPACE, false);

            pubEntity.addToMany(pageContentEntity, NAMESPACE, false);

            pubEntity.addToMany(schemaEntity, NAMESPACE, false);

            pubEntity.addToMany(templateEntity, NAMESPACE, false);

            pubEntity.addToMany(keywordEntity, NAMESPACE, false);

            pubEntity.addToMany(cpEntity, NAMESPACE, false);

            pubEntity.addToMany(cmEntity, NAMESPACE, false);

            pubEntity.addToMany(binaryEntity, NAMESPACE, false);

            pubEntity.addToMany(binaryVariantEntity, NAMESPACE, false);

            pubEntity.addToMany(structureGroupEntity, NAMESPACE, false);

            // Extensions are loaded a second time here, and for each service the links are added
            // in the order one-to-one, one-to-many, many-to-many. Every entity from the first pass
            // is already in the schema at this point, so an extension can target a core entity or
            // another extension's entity.
            try {
                for (ODataEntryRegistrationService service : ServiceExtensionLoader.load(ODataEntryRegistrationService.class)) {
                    addOneToOneRelationship(schema, service);
                    addOneToManyRelationship(schema, service);
                    addManyToManyRelationship(schema, service);
                }
            } catch (ServiceExtensionException e) {
                LOG.error("An error occurred while loading extension (adding relations).", e);
            }

            try {
                for (ODataServiceOperation function : ServiceExtensionLoader.load(ODataServiceOperation.class)) {
                    // Every function import is declared with the HTTP method GET; name, entity
                    // set, return type and parameters come from the operation.
                    FunctionImport functionImport = new FunctionImport(function.getServiceOperation(), function.getMetaEntitySet(), function.getMetaReturnType(), "GET", function.getMetaParametersMap());
                    schema.getEntityContainer().addFuntionImport(functionImport);
                }
            } catch (ServiceExtensionException e) {
                LOG.error("An error occurred while loading extension (adding function imports).", e);
            }


            // INSTANCE is assigned only after all steps finish. If an unchecked exception escapes,
            // INSTANCE stays null, and the next call starts a fresh build.
            INSTANCE = metaDataService;
        }
        return INSTANCE;
    }

    /**
     * The source entity is re-resolved from the schema by name rather than taken from the service
     * object. Any target name not found in the schema is dropped without a log entry; for example,
     * a list of "Page" and "Foo" adds only the Page link.
     */
    private static void addOneToOneRelationship(MetadataSchema schema, ODataEntryRegistrationService service) {
        if (service.getMetadataEntity() != null && service.getOneToOneRelationships() != null) {
            Entity entity = getEntityFromSchema(schema, service.getMetadataEntity());
            for (String toEntity : service.getOneToOneRelationships()) {
                Entity targetEntity = getEntityFromSchemaByName(schema, toEntity);

                if (entity != null && targetEntity != null) {
                    LOG.info("Adding one-to-one relation from {} to {}.", entity.getName(), targetEntity.getName());
                    entity.addOneToOne(targetEntity, NAMESPACE);
                }
            }
        }
    }

    /**
     * Same resolution rules as the one-to-one helper; each resolved target gets a to-many link
     * from the service's entity.
     */
    private static void addOneToManyRelationship(MetadataSchema schema, ODataEntryRegistrationService service) {
        if (service.getMetadataEntity() != null && service.getOneToManyRelationships() != null) {
            Entity entity = getEntityFromSchema(schema, service.getMetadataEntity());
            for (String toEntity : service.getOneToManyRelationships()) {
                Entity targetEntity = getEntityFromSchemaByName(schema, toEntity);

                if (entity != null && targetEntity != null) {
                    LOG.info("Adding one-to-many relation from {} to {}.", entity.getName(), targetEntity.getName());
                    entity.addToMany(targetEntity, NAMESPACE);
                }
            }
        }
    }

    /**
     * Same resolution rules again, creating a many-to-many link for each resolved target name.
     */
    private static void addManyToManyRelationship(MetadataSchema schema, ODataEntryRegistrationService service) {
        if (service.getMetadataEntity() != null && service.getManyToManyRelationships() != null) {
            Entity entity = getEntityFromSchema(schema, service.getMetadataEntity());
            for (String toEntity : service.getManyToManyRelationships()) {
                Entity targetEntity = getEntityFromSchemaByName(schema, toEntity);

                if (entity != null && targetEntity != null) {
                    LOG.info("Adding many-to-many relation from {} to {}.", entity.getName(), targetEntity.getName());
                    entity.addManyToMany(targetEntity, NAMESPACE);
                }
            }
        }
    }

    /**
     * Returns the first schema entity whose non-null name equals the wanted entity's name. Because
     * core entities come first, an extension entity named "Page" resolves to the core Page, so the
     * core entity receives the extension's relationships.
     */
    private static Entity getEntityFromSchema(MetadataSchema schema, Entity wantedEntity) {
        for (Entity entity : schema.getEntities()) {
            if (entity.getName() != null && entity.getName().equals(wantedEntity.getName())) {
                return entity;
            }
        }

        return null;
    }

    /**
     * Same first-match rule by plain name. A null name never matches, because equals(null) returns
     * false, so the method returns null.
     */
    private static Entity getEntityFromSchemaByName(MetadataSchema schema, String wantedEntityName) {
        for (Entity entity : schema.getEntities()) {
            if (entity.getName() != null && entity.getName().equals(wantedEntityName)) {
                return entity;
            }
        }

        return null;
    }
}
