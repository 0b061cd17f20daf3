/*
 * Serves publications as root resources only. A collection request runs one JPQL query over all
 * publications, filtered by the request parameters, and wraps each result in a feed. An entry
 * request looks up one publication by the integer Id identifier. Any relation request gets an
 * error, since a publication cannot be reached from another entry.
 */
package com.telmerex.webservices.odata.resolver;

import com.telmerex.storage.Publication;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.builders.PublicationEntryBuilder;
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

/**
 * Resolve Publications entries.
 */
public class PublicationsResolver extends ResolverBase {

	public PublicationsResolver(ODataInputElement oDataInputElement) {
		// The PublicationEntryBuilder given here is what the inherited buildEntry uses to turn
		// Publication rows into entries.
		super(oDataInputElement, new PublicationEntryBuilder());
	}

	@Override
	protected ODataBase resolveRelation(
			final ODataEntry relatedEntry) {
		return new ODataErrorResponse("","Chainend entries for a publication are not supported, should be root entry");	
	}

	@Override
	protected ODataBase resolveCollection() throws JPQLExecutionException {
		try {
			ODataFeed feed = new ODataFeed(ODataFeed.PUBLICATION_TITLE,
					getRequestUrl(), getBaseUrl());
			// The feed's updated time is the moment of the request, not taken from any
			// publication.
			feed.setUpdated(new Date());
			List<Publication> allPublications = JPQLExecutor.getExecutor(
					Publication.class).executeList(getRequestParametersMap());
			for (Publication publication : allPublications) {
				feed.addEntry(buildEntry(publication, false));
			}
			return feed;
		} catch (FeedBuildingException e) {
			return new ODataErrorResponse("","Unable to build publication entry: " + e.getMessage());
		} 
	}

	@Override
	protected ODataBase resolveEntry() {
		try {
			// A value of -1 marks a missing or non-integer Id identifier; see getPublicationId
			// below.
			int publicationId = getPublicationId();
			if (publicationId != -1) {
				Publication publication = (Publication) JPQLExecutor
						.getExecutor(Publication.class)
						.addParam("id", publicationId).execute();
				return buildEntry(publication, true);
			}
		} catch (FeedBuildingException e) {
			return new ODataErrorResponse("","Unable to build publication entry: " + e.getMessage());
		} catch (JPQLExecutionException e) {
			return new ODataErrorResponse("","Unable to build publication entry: " + e.getMessage());
		}
		// Reached only when getPublicationId returned -1.
		return new ODataErrorResponse("","Publication identifier was incorrectly specified, use Publication(id=integer) or Publication(integer)");
	}
	
    @Override
    public int getPublicationId() {
        try {
            final String defaultId = oDataInputElement.getIdentifier("Id");
            if (!StringUtils.isNotEmpty(defaultId))
                return -1;
            return Integer.parseInt(defaultId);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
