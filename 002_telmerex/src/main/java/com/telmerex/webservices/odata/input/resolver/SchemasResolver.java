/*
 * Resolves schema requests. A collection lists schemas, narrowed to one publication when a
 * publication id can be found along the path. A keyed request loads one schema by its SchemaId and
 * PublicationId identifiers. Navigation is accepted only from a Publications entry, and it then
 * reuses the same feed or entry path as a direct request. Lookups go through JPQLExecutor, and
 * each Schema becomes an entry through buildEntry with a SchemaEntryBuilder.
 */
package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.storage.Schema;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.builders.SchemaEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemasResolver extends ResolverBase
{
	private static final Logger LOG = LoggerFactory.getLogger(SchemasResolver.class);


	public SchemasResolver(ODataInputElement oDataInputElement)
	{
		super(oDataInputElement, new SchemaEntryBuilder());
	}

	@Override
	protected ODataBase resolveEntry()
	{
		try
		{
			String schemaIdValue = this.oDataInputElement.getIdentifier("SchemaId");
			String publicationIdValue = this.oDataInputElement.getIdentifier("PublicationId");
			// Both keys are required; if either is missing, the request is rejected without a
			// query. Parse failures and schemas that are not found surface as
			// FeedBuildingException and are caught below.
			if (StringUtils.isNotEmpty(schemaIdValue) && StringUtils.isNotEmpty(publicationIdValue))
			{
				LOG.debug("Resolving Schema for schemaId/pubId: " + schemaIdValue + " / " + publicationIdValue);
				// Argument order matters here: getSchema takes the publication id first, so the
				// identifiers are passed in reverse of how they are read.
				Schema schema = getSchema(parseIdentifier(publicationIdValue), parseIdentifier(schemaIdValue));
				return buildEntry(schema, true);
			}
			else
			{
				return new ODataErrorResponse("", "Identifiers for Schemas collection are not specified or incorrectly used 'Schemas(SchemaId=int,PublicationId=int)'");
			}
		}
		catch (FeedBuildingException e)
		{
			return new ODataErrorResponse("", "Unable to build schema entry: " + e.getMessage());
		}
		catch (JPQLExecutionException e)
		{
			return new ODataErrorResponse("", "Unable to build schema entry: " + e.getMessage());
		}
	}

	@Override
	protected ODataBase resolveCollection() throws JPQLExecutionException
	{
		try
		{
			return buildFeed();
		}
		catch (FeedBuildingException e)
		{
			return new ODataErrorResponse("", "Unable to build schema entry: " + e.getMessage());
		}
	}

	@Override
	protected ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException, JPQLExecutionException
	{
		// Supported relation, you could select all schemas for a publication
		if (relatedEntry.getEntryType() == ODataInputElementType.PUBLICATIONS)
		{
			// Under a publication, the feed takes its publication id from the chain, so
			// Publications(5)/Schemas lists only the schemas of publication 5. The keyed form
			// still needs both identifiers on this element.
			if (this.oDataInputElement.isCollection())
			{
				return buildFeed();
			}
			else
			{
				return resolveEntry();
			}
		}

		return generateRelationError(relatedEntry);
	}

	private ODataBase buildFeed() throws FeedBuildingException, JPQLExecutionException
	{
		ODataFeed feed = new ODataFeed(ODataFeed.SCHEMA_TITLE, getRequestUrl(), getBaseUrl());
		feed.setUpdated(new Date());
		// getPublicationId walks the chain. With no publication element in front it returns -1,
		// and then getSchemas lists schemas of every publication.
		List<Schema> allSchemas = getSchemas(getPublicationId());
		for (Schema schema : allSchemas)
		{
			feed.addEntry(buildEntry(schema, false));
		}
		return feed;
	}

	protected static Schema getSchema(int pubId, int schemaId) throws JPQLExecutionException
	{
		// Static and protected so that SchemaResolver can reuse it for component navigation; both
		// ids are bound as query parameters.
		return JPQLExecutor.getExecutor(Schema.class).addParam("schemaId", schemaId).addParam("publicationId", pubId).execute();
	}

	/**
	 * -1 is the marker for no known publication, in which case no publication filter is added. The
	 * request parameters are passed in both branches.
	 */
	private List<Schema> getSchemas(int pubId) throws JPQLExecutionException
	{
		if (pubId != -1)
		{
			// Only the schemas of the given publication
			return JPQLExecutor.getExecutor(Schema.class).addParam("publicationId", pubId).executeList(getRequestParametersMap());
		}
		else
		{
			return JPQLExecutor.getExecutor(Schema.class).executeList(getRequestParametersMap());
		}
	}
}
