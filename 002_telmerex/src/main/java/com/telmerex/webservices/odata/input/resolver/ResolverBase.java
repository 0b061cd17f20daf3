/*
 * Base for the OData resolvers. resolve stores the request parameters and URLs, then either walks
 * back along the chained path element or dispatches to the subclass hooks resolveCollection,
 * resolveEntry or resolveRelation. A chained request resolves the previous element first through
 * that element's own resolver. A path A/B/C therefore resolves A, then B relative to A's entry,
 * then C relative to B's. Subclasses turn loaded entities into entries through buildEntry, which
 * uses one shared EntryBuilder and the stored request state, so resolve must run before any hook
 * or buildEntry call.
 */
package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.storage.BaseEntity;
import com.telmerex.webservices.odata.builders.EntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ResolverBase
{
	private final Logger log = LoggerFactory.getLogger(ResolverBase.class);

	protected ODataInputElement oDataInputElement;

	/**
	 * Stays -1 until getPublicationId finds a value along the chain; -1 means no publication is
	 * known.
	 */
	private int publicationId = -1;

	private EntryBuilder entryBuilder;

	private Map<String, String> requestParametersMap;

	private String requestUrl;

	private String baseUrl;

	protected ResolverBase(ODataInputElement oDataInputElement, EntryBuilder entryBuilder)
	{
		this.oDataInputElement = oDataInputElement;
		this.entryBuilder = entryBuilder;
	}

	/**
	 * Checked failures from the hooks are converted into error responses here instead of
	 * propagating to the caller.
	 */
	public ODataBase resolve(Map<String, String> requestParametersMap, String baseUrl, String requestUrl)
	{
		// These fields must be set first, because getPreviousResolved, buildEntry,
		// setEntryContentType and the subclass hooks read them.
		this.requestParametersMap = requestParametersMap;
		this.requestUrl = requestUrl;
		this.baseUrl = baseUrl;
		try
		{
			if (isChainedResolver())
			{
				log.debug("Resolving a chained relation");
				ODataBase resolvedResult = getPreviousResolved();
				// Only an entry can be navigated from, and a previous feed is rejected. An error
				// from earlier in the chain is returned unchanged, so the first failure is the one
				// the caller sees.
				switch ((resolvedResult).getBaseType())
				{
				case ENTRY:
					log.debug("Resolving entry relation");
					return resolveRelation((ODataEntry) resolvedResult);
				case FEED:
					log.debug("Resolving feed not possible, previous entry resulted in collection");
					return new ODataErrorResponse("", "Previously entry resulted in collection, only selected entities can be collections");
				case ERROR:
					log.debug("Chained error, returning original OData error response");
					return resolvedResult;
				default:
					log.debug("Previous entry was unknown type, stopping resolving");
					return new ODataErrorResponse("", "Previous entry could not be resolved: " + ((ODataErrorResponse) resolvedResult).getMessage());
				}
			}
			else
			{
				if (oDataInputElement.isCollection())
				{
					log.debug("Requested OData collection");
					return resolveCollection();
				}
				else
				{
					log.debug("Requested specific OData Entry");
					return resolveEntry();
				}
			}
		}
		catch (FeedBuildingException e)
		{
			log.debug("Unable to build feed " + e.getMessage());
			return new ODataErrorResponse("", "Unable to build feed/entry based on input: " + e.getMessage());
		}
		catch (JPQLExecutionException e)
		{
			log.debug("Unable to build feed " + e.getMessage());
			return new ODataErrorResponse("", e.getMessage());
		}
	}

	public ODataBase getBinaryData()
	{
		return null;
	}

	protected abstract ODataBase resolveEntry() throws JPQLExecutionException;

	protected abstract ODataBase resolveCollection() throws FeedBuildingException, JPQLExecutionException;

	protected abstract ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException, JPQLExecutionException;

	/**
	 * A null entity is treated as not found and raised as FeedBuildingException, so a lookup that
	 * matched nothing becomes the "No resource was found" error. The same builder is given the
	 * entity, base URL and parameters again for each call before constructEntry.
	 */
	protected ODataEntry buildEntry(BaseEntity baseEntity, boolean requireNamespaces) throws FeedBuildingException, JPQLExecutionException
	{
		if (baseEntity != null)
		{
			this.entryBuilder.addEntity(baseEntity);
			this.entryBuilder.setBaseURL(baseUrl);
			this.entryBuilder.setRequestParametersMap(requestParametersMap);
			ODataEntry entry = this.entryBuilder.constructEntry(requireNamespaces);
			setEntryContentType(entry);
			// Expansion runs only for the element the request selects. Entries built for earlier
			// elements of a chain are not expanded.
			if (this.oDataInputElement.isSelectedElement())
			{
				log.debug("Entry: " + entry.getEntryType() + " was selected, checking if expanding is needed");
				EntryExpander.expandEntry(entry, requestParametersMap, baseUrl, requestUrl);
			}
			return entry;
		}
		else
		{
			throw new FeedBuildingException("No resource was found for the requested item");
		}
	}

	private void setEntryContentType(ODataEntry entry)
	{
		// The content type is set to application/xml unless $format is exactly "json". With
		// $format=atom or no $format it becomes xml; with $format=json the builder's type is kept.
		// requestParametersMap must be non-null here.
		if (!requestParametersMap.containsKey("$format") || (!requestParametersMap.get("$format").equals("json")))
		{
			entry.getContent().setType("application/xml");
		}
	}

	public boolean isChainedResolver()
	{
		return this.oDataInputElement.getChainedElement() != null;
	}

	/**
	 * Resolves a previous path element and returns the result
	 *
	 * @return the result
	 */
	private ODataBase getPreviousResolved()
	{
		ODataInputElement previousElement = this.oDataInputElement.getChainedElement();
		if (previousElement != null && previousElement.getType() != ODataInputElementType.ODATA_PROPERTY)
		{
			// The previous element's resolver runs the full resolve with the same request state,
			// and it may itself walk further back before returning.
			return previousElement.getResolver().resolve(requestParametersMap, baseUrl, requestUrl);
		}
		else if (previousElement != null && previousElement.getType() == ODataInputElementType.ODATA_PROPERTY)
		{
			return new ODataErrorResponse("", "Previous path element is a property, properties can only be in the select part");
		}
		else
		{
			return new ODataErrorResponse("", "Unexpected error, could not retrieve resolver for previous entry");
		}
	}

	/**
	 * Asks the previous element's resolver, recursively, and caches the value it gets. A resolver
	 * with no chain returns -1. Because a -1 result does not satisfy a later check, later calls
	 * ask the chain again.
	 */
	public int getPublicationId()
	{
		if (publicationId == -1 && isChainedResolver())
		{
			publicationId = this.oDataInputElement.getChainedElement().getResolver().getPublicationId();
		}
		return publicationId;
	}

	/**
	 * For example "42" gives 42, while "abc" or null raises FeedBuildingException, which resolve
	 * reports as an error response.
	 */
	protected static int parseIdentifier(String itemIdentifier) throws FeedBuildingException
	{
		try
		{
			return Integer.parseInt(itemIdentifier);
		}
		catch (NumberFormatException e)
		{
			throw new FeedBuildingException("Invalid identifier, could not be parsed to integer");
		}
	}

	public Map<String, String> getRequestParametersMap()
	{
		return requestParametersMap;
	}

	public void setRequestParametersMap(Map<String, String> requestParametersMap)
	{
		this.requestParametersMap = requestParametersMap;
	}

	public String getRequestUrl()
	{
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl)
	{
		this.requestUrl = requestUrl;
	}

	public String getBaseUrl()
	{
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	/**
	 * Shared error for an unsupported navigation, naming the type of the entry being navigated
	 * from.
	 */
	protected static ODataErrorResponse generateRelationError(ODataEntry relatedEntry)
	{
		return new ODataErrorResponse("", "The entity relation with: " + relatedEntry.getEntryType().getName() + " is not supported");
	}
}
