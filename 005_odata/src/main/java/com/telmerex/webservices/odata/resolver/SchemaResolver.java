/*
 * Resolves the Schema of a Component entry. It inherits the schema entry builder and the getSchema
 * lookup from SchemasResolver, but overrides entry and collection requests to return usage errors.
 * For a COMPONENTS entry it reads the schema id and publication id from the component's properties
 * and builds a single schema entry. Any other entry type gets the base class's relation error.
 */
package com.telmerex.webservices.odata.resolver;

import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.wrappers.ComponentPropertyWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolve relation(the Schema for Component) for a Component entry.
 */
public class SchemaResolver extends SchemasResolver {

	private static final Logger LOG = LoggerFactory
			.getLogger(SchemaResolver.class);

	public SchemaResolver(ODataInputElement oDataInputElement) {
		// Through the SchemasResolver constructor, this resolver gets its SchemaEntryBuilder.
		super(oDataInputElement);
	}

	@Override
	protected ODataBase resolveEntry() {
		LOG.debug("Resolve entry on Schema relation is not supported");
		return new ODataErrorResponse("","Schema is not a valid Collection, use '/Schemas(SchemaId=integer,PublicationId=integer)'");
	}

	@Override
	protected ODataBase resolveCollection() {
		LOG.debug("Resolve collection on Schema relation is not supported");
		return new ODataErrorResponse("","Schema is not a valid Collection, use '/Schemas'");
	}

	@Override
	protected ODataBase resolveRelation(final ODataEntry relatedEntry)
			throws FeedBuildingException, JPQLExecutionException {
		if (relatedEntry.getEntryType() == DefaultDataTypeBundle.COMPONENTS) {
			LOG.debug("Resolving Schema relation for Component: "
                    + relatedEntry.getId());
			
			ComponentPropertyWrapper componentPropertyWrapper = (ComponentPropertyWrapper) relatedEntry
					.getPropertyWrapper();
			// Both ids come from the component's own properties, so the schema is looked up in the
			// component's publication.
			int schemaId = parseIdentifier(componentPropertyWrapper.getSchemaId().getValue());
			int publicationId = parseIdentifier(componentPropertyWrapper
					.getPublicationId().getValue());
			LOG.debug("Resolved Schema: " + schemaId + " in Publication: " + publicationId + " for Component: " + relatedEntry.getId());
			// getSchema takes the publication id first and the schema id second, the reverse of
			// the order the ids are read above.
			return buildEntry(getSchema(publicationId, schemaId), true);
		}
		return generateRelationError(relatedEntry);
	}
}
