/*
 * Serves schemas both as root resources and as the navigation from a publication. An entry request
 * needs both SchemaId and PublicationId identifiers. A collection request builds a feed of
 * schemas, limited to one publication when getPublicationId returns something other than -1. From
 * a PUBLICATIONS entry, the input element's collection flag decides between that feed and the
 * single-entry path. The static getSchema is shared with SchemaResolver.
 */
package com.telmerex.webservices.odata.resolver;

import com.telmerex.storage.Schema;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.builders.SchemaEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.input.resolver.ResolverBase;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolve Schema(s) entries.
 */
public class SchemasResolver extends ResolverBase {

	private static final Logger LOG = LoggerFactory
			.getLogger(SchemasResolver.class);

	public SchemasResolver(ODataInputElement oDataInputElement) {
		// SchemaEntryBuilder is the builder the inherited buildEntry uses for Schema rows;
		// subclasses get it as well.
		super(oDataInputElement, new SchemaEntryBuilder());
	}

	@Override
	protected ODataBase resolveEntry() {
		try {
			final String schemaIdValue = oDataInputElement
					.getIdentifier("SchemaId");
			final String publicationIdValue = oDataInputElement
					.getIdentifier("PublicationId");
			// Both identifiers must be non-empty. If either is missing, the method falls through
			// to the usage error at the end.
			if (StringUtils.isNotEmpty(schemaIdValue)
					&& StringUtils.isNotEmpty(publicationIdValue)) {
				LOG.debug("Resolving Schema for schemaId/pubId: "
						+ schemaIdValue 
						+ " / " + publicationIdValue);
				// Publication id is passed first, matching getSchema's parameter order.
				Schema schema = getSchema(parseIdentifier(publicationIdValue),
						parseIdentifier(schemaIdValue));
				return buildEntry(schema, true);
			}
		} catch (FeedBuildingException e) {
			return new ODataErrorResponse("","Unable to build schema entry: " + e.getMessage());
		} catch (JPQLExecutionException e) {
			return new ODataErrorResponse("","Unable to build schema entry: " + e.getMessage());
		}
		return new ODataErrorResponse("","Identifiers for Schemas collection are not specified or incorrectly used 'Schemas(SchemaId=int,PublicationId=int)'");
	}

	@Override
	protected ODataBase resolveCollection() throws JPQLExecutionException {
		try {
			return buildFeed();
		} catch (FeedBuildingException e) {
			return new ODataErrorResponse("","Unable to build schema entry: " + e.getMessage());
		}
	}

	@Override
	protected ODataBase resolveRelation(final ODataEntry relatedEntry)
			throws FeedBuildingException, JPQLExecutionException {
		if (relatedEntry.getEntryType() == DefaultDataTypeBundle.PUBLICATIONS) {
			// The single-entry branch still reads SchemaId and PublicationId from the input
			// identifiers, not from the publication entry itself.
			if (oDataInputElement.isCollection()) {
				return buildFeed();
			} else {
				return resolveEntry();
			}
		}
		return generateRelationError(relatedEntry);
	}

	private ODataBase buildFeed() throws FeedBuildingException,
			JPQLExecutionException {
		ODataFeed feed = new ODataFeed(ODataFeed.SCHEMA_TITLE,
				getRequestUrl(), getBaseUrl());
		feed.setUpdated(new Date());
        // getPublicationId comes from the base class; -1 means no publication filter is applied.
        List<Schema> allSchemas = getSchemas(getPublicationId());
		for (Schema schema : allSchemas) {
			feed.addEntry(buildEntry(schema, false));
		}
		return feed;
	}

	/**
	 * Looks up one schema by schema id and publication id and casts the executor's single result
	 * to Schema.
	 */
	protected static Schema getSchema(final int pubId, final int schemaId)
			throws JPQLExecutionException {
		return (Schema) JPQLExecutor.getExecutor(Schema.class)
				.addParam("schemaId", schemaId).addParam("publicationId", pubId)
				.execute();
	}

	private List<Schema> getSchemas(final int pubId)
			throws JPQLExecutionException {
		// For example, pubId 5 queries with publicationId=5 plus the request parameters, while -1
		// queries every schema with the request parameters only.
		if (pubId != -1) {
        	return JPQLExecutor.getExecutor(Schema.class)
        			.addParam("publicationId", pubId)
        			.executeList(getRequestParametersMap());
        } else {
            return JPQLExecutor.getExecutor(Schema.class).executeList(
            		getRequestParametersMap());
        }
		
	}

}
