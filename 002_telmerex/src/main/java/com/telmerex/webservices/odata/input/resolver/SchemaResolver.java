/*
 * Handles navigation from a component to its schema. Only chained requests from a Components entry
 * are answered; direct entry or collection requests return errors that point to the Schemas
 * syntax. It inherits SchemasResolver's construction and reuses its static getSchema lookup.
 */
package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.wrappers.ComponentPropertyWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaResolver extends SchemasResolver
{
	private final Logger log = LoggerFactory.getLogger(SchemaResolver.class);


	public SchemaResolver(ODataInputElement oDataInputElement)
	{
		super(oDataInputElement);
	}

	@Override
	protected ODataBase resolveEntry()
	{
		log.debug("Resolve entry on Schema relation is not supported");
		return new ODataErrorResponse("", "Schema is not a valid Collection, use '/Schemas(SchemaId=integer,PublicationId=integer)'");
	}

	@Override
	protected ODataBase resolveCollection()
	{
		log.debug("Resolve collection on Schema relation is not supported");
		return new ODataErrorResponse("", "Schema is not a valid Collection, use '/Schemas'");
	}

	@Override
	protected ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException, JPQLExecutionException
	{
		// Any other previous entry type yields the generic unsupported-relation error.
		if (relatedEntry.getEntryType() == ODataInputElementType.COMPONENTS)
		{
			log.debug("Resolving Schema relation for Component: " + relatedEntry.getId());
			ComponentPropertyWrapper componentPropertyWrapper = (ComponentPropertyWrapper) relatedEntry.getPropertyWrapper();

			// The ids come from the component's property values. A non-integer value throws
			// FeedBuildingException, which resolve turns into an error response.
			int schemaId = parseIdentifier(componentPropertyWrapper.getSchemaId().getValue());
			int publicationId = parseIdentifier(componentPropertyWrapper.getPublicationId().getValue());
			log.debug("Resolved Schema: " + schemaId + " in Publication: " + publicationId + " for Component: " + relatedEntry.getId());
			// getSchema takes the publication id first and the schema id second. A schema that is
			// not found reaches buildEntry as null and becomes a not-found error.
			return buildEntry(getSchema(publicationId, schemaId), true);
		}
		else
		{
			return generateRelationError(relatedEntry);
		}
	}
}
