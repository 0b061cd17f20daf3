/*
 * Resolves OData requests for publications. A plain request lists every publication found with the
 * request parameters as a feed. A keyed request loads one publication by its integer identifier.
 * Any chained navigation from another entry is answered with an error, so a publication can only
 * start a path. Lookups go through JPQLExecutor, and each loaded Publication becomes an entry
 * through the inherited buildEntry with a PublicationEntryBuilder.
 */
package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.storage.Publication;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.builders.PublicationEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;

import java.util.Date;
import java.util.List;

public class PublicationsResolver extends ResolverBase
{

	public PublicationsResolver(ODataInputElement oDataInputElement)
	{
		super(oDataInputElement, new PublicationEntryBuilder());
	}

	@Override
    protected ODataBase resolveRelation(ODataEntry relatedEntry)
    {
	    //Resolving relations is not supported for Publications, Publications is the root item in the CD module
	    return new ODataErrorResponse("", "Chainend entries for a publication are not supported, should be root entry");
    }

	@Override
	protected ODataBase resolveCollection() throws JPQLExecutionException
	{
		try
		{
			ODataFeed feed = new ODataFeed(ODataFeed.PUBLICATION_TITLE, getRequestUrl(), getBaseUrl());
			feed.setUpdated(new Date());
			// The whole request parameter map is handed to executeList. An empty result yields a
			// feed with no entries rather than an error.
			List<Publication> allPublications = JPQLExecutor.getExecutor(Publication.class).executeList(getRequestParametersMap());
			for (Publication publication : allPublications)
			{
				// Entries inside a feed are built without namespaces, while a publication
				// requested on its own is built with them.
				feed.addEntry(buildEntry(publication, false));
			}
			return feed;
		}
		catch (FeedBuildingException e)
		{
			return new ODataErrorResponse("", "Unable to build publication entry: " + e.getMessage());
		}
	}

	@Override
	protected ODataBase resolveEntry()
	{
		try
		{
			int publicationId = getPublicationId();
			if (publicationId != -1)
			{
				// If nothing matches, buildEntry receives null and throws FeedBuildingException,
				// which is caught below and returned as an error response.
				Publication publication = JPQLExecutor.getExecutor(Publication.class).addParam("id", publicationId).execute();
				return buildEntry(publication, true);
			}
			else
			{
				return new ODataErrorResponse("", "Publication identifier was incorrectly specified, use Publication(id=integer) or Publication(integer)");
			}
		}
		catch (FeedBuildingException e)
		{
			return new ODataErrorResponse("", "Unable to build publication entry: " + e.getMessage());
		}
		catch (JPQLExecutionException e)
		{
			return new ODataErrorResponse("", "Unable to build publication entry: " + e.getMessage());
		}
	}

	/**
	 * Overrides the chained lookup of the base class, so a Publications element never asks a
	 * previous element and reads only its own Id identifier. For example Id "7" gives 7. A value
	 * that StringUtils.isNotEmpty rejects, or "x7", gives -1, which resolveEntry reports as a
	 * badly specified identifier.
	 */
	@Override
    public int getPublicationId()
    {
		try
		{
	        String defaultId = this.oDataInputElement.getIdentifier("Id");
	        if (!StringUtils.isNotEmpty(defaultId))
	        {
	        	return -1;
	        }
	        return Integer.parseInt(defaultId);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
    }
}
