/*
 * Builds the whole metadata document in one static call. It creates the root, attaches a schema in
 * the NAMESPACE namespace, and then walks the bundles in list order, registering each bundle's
 * entities before wiring its one-to-one, one-to-many and many-to-many relations. Relations are
 * resolved by entity name against the entities already in the schema. A relation can therefore
 * point into its own bundle or an earlier one, but one naming an entity from a later bundle finds
 * nothing and is skipped. Service operations are added last as GET function imports in the entity
 * container.
 */
package com.telmerex.webservices.odata.model.metadata;

import com.telmerex.webservices.extension.ODataResourceBundleRegistrationService;
import com.telmerex.webservices.extension.ODataServiceOperation;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;
import com.telmerex.webservices.odata.model.metadata.schema.EntityRelation;
import com.telmerex.webservices.odata.model.metadata.schema.FunctionImport;
import com.telmerex.webservices.odata.model.metadata.schema.MetadataSchema;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to construct the metadata document.
 */
public class ODataMetaDataServiceFactory {

  private static final Logger LOG = LoggerFactory.getLogger(ODataMetaDataServiceFactory.class);

  public static final String NAMESPACE = "Telmerex.ContentDelivery";

  /**
   * Selects which Entity relation method addRelations calls; each constant maps to one case of its
   * switch.
   */
  private enum EntityRelationType {
    ONE_TO_ONE, ONE_TO_MANY, MANY_TO_MANY;
  }

  /**
   * Parses all available OData services in order to create the metadata document.
   * 
   * @param bundles
   * @param serviceOperations
   * @return constructed metadata document
   */
  public static ODataMetaDataService constructMetaDataDocument(List<ODataResourceBundleRegistrationService> bundles,
          List<ODataServiceOperation> serviceOperations) {
    ODataMetaDataService metaDataService = new ODataMetaDataService();

    MetadataSchema schema = new MetadataSchema(NAMESPACE);
    metaDataService.getDataservice().setSchema(schema);

    // create entity definitions
    for (ODataResourceBundleRegistrationService service : bundles) {
      addServiceSchemas(schema, service);

      addRelations(schema, service.getOneToOneRelationships(), EntityRelationType.ONE_TO_ONE);
      addRelations(schema, service.getOneToManyRelationships(), EntityRelationType.ONE_TO_MANY);
      addRelations(schema, service.getManyToManyRelationships(), EntityRelationType.MANY_TO_MANY);

    }

    // add service operation functions to the container
    for (ODataServiceOperation function : serviceOperations) {
      // Every function import is declared with the HTTP method GET; its name, entity set, return
      // type and parameters come from the operation.
      FunctionImport functionImport = new FunctionImport(function.getServiceOperation(), function.getMetaEntitySet(),
              function.getMetaReturnType(), "GET", function.getMetaParametersMap());

      schema.getEntityContainer().addFuntionImport(functionImport);
    }
    return metaDataService;
  }

  private static void addServiceSchemas(MetadataSchema schema, ODataResourceBundleRegistrationService service) {
    for (Entity entity : service.getMetadataEntities()) {
      schema.addEntity(entity);
    }
  }

  private static void addRelations(MetadataSchema schema, List<EntityRelation> entityRelations,
          EntityRelationType type) {
    for (EntityRelation entityRelation : entityRelations) {
      // Lookups return null for unknown names, and the null check below then drops the relation
      // without an error, leaving only the debug log line.
      Entity fromEntity = getEntityFromSchemaByName(schema, entityRelation.getFrom());
      Entity toEntity = getEntityFromSchemaByName(schema, entityRelation.getTo());

      LOG.debug("Creating entity relation from: {} to: {}", fromEntity, toEntity);

      if (fromEntity != null && toEntity != null) {
        switch (type) {
          case ONE_TO_ONE:
            // Each call stores the association and association set on the from entity; the to
            // entity gains only a back navigation property.
            fromEntity.addOneToOne(toEntity, NAMESPACE);
            break;

          case ONE_TO_MANY:
            fromEntity.addToMany(toEntity, NAMESPACE);
            break;

          case MANY_TO_MANY:
            fromEntity.addManyToMany(toEntity, NAMESPACE);
            break;

          default:
            break;
        }
      }
    }
  }

  /**
   * Iterates over all entities in a schema, and searches by its name.
   * 
   * @param schema
   * @param wantedEntityName
   * @return entity object by given name, or <code>null</code>
   */
  private static Entity getEntityFromSchemaByName(MetadataSchema schema, String wantedEntityName) {
    // Linear scan in insertion order: if two entities share a name the first one added wins, and
    // entities with a null name never match.
    for (Entity entity : schema.getEntities()) {
      if (entity.getName() != null && entity.getName().equals(wantedEntityName)) {
        return entity;
      }
    }

    return null;
  }
}
