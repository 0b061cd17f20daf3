/*
 * Resolves navigation to a structure group from another entry. From a Pages entry it finds the
 * page's structure group through a RelatedKeyword row. From a StructureGroups entry it loads the
 * parent structure group named by a TCMURI string. Direct entry and collection requests return
 * errors that point to the StructureGroups syntax. It extends StructureGroupsResolver and reuses
 * its getStructureGroup lookup.
 */
package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.storage.RelatedKeyword;
import com.telmerex.storage.StructureGroup;
import com.telmerex.util.TCMURI;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.wrappers.PagePropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.StructureGroupPropertyWrapper;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureGroupResolver extends StructureGroupsResolver
{
	private static final Logger LOG = LoggerFactory.getLogger(StructureGroupResolver.class);

	public StructureGroupResolver(ODataInputElement oDataInputElement)
	{
		super(oDataInputElement);
	}

	@Override
	protected ODataBase resolveEntry()
	{
		LOG.debug("Resolve entry on StructureGroup relation is not supported");
		return new ODataErrorResponse("",
				"StructureGroup is not a valid Collection, use '/StructureGroups(Id=integer,PublicationId=integer)'");
	}

	@Override
	protected ODataBase resolveCollection()
	{
		LOG.debug("Resolve collection on StructureGroup relation is not supported");
		return new ODataErrorResponse("", "StructureGroup is not a valid Collection, use '/StructureGroups'");
	}

	@Override
	protected ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException, JPQLExecutionException
	{
		if (relatedEntry.getEntryType() == ODataInputElementType.PAGES)
		{
			// Structure Group of a page
			LOG.debug("Resolving StructureGroup relation for Page: " + relatedEntry.getId());
			PagePropertyWrapper pageMetaPropertyWrapper = (PagePropertyWrapper) relatedEntry.getPropertyWrapper();
			// Page and publication ids are read from the page's properties. Non-integer values
			// throw FeedBuildingException, which resolve reports as an error.
			int pageId = parseIdentifier(pageMetaPropertyWrapper.getItemId().getValue());
			int publicationId = parseIdentifier(pageMetaPropertyWrapper.getPublicationId().getValue());

			RelatedKeyword structureGroupPageRelation = getStructureGroupByPage(publicationId, pageId);
			// A page with no matching relation row gets an error response with the same wording
			// that resolve produces for a not-found FeedBuildingException.
			if (structureGroupPageRelation != null)
			{
				// The related keyword id is used as the structure group id within the page's
				// publication.
				int structureGroupId = structureGroupPageRelation.getKeywordId();
				LOG.debug("Resolved Structure Group: " + structureGroupPageRelation.getKeywordId() + " in Publication: " + publicationId + " for Structure Group: " + relatedEntry.getId());
				return buildEntry(getStructureGroup(publicationId, structureGroupId), true);
			}
			return new ODataErrorResponse("", "Unable to build feed/entry based on input: No resource was found for the requested item");
		}
		else if (relatedEntry.getEntryType() == ODataInputElementType.STRUCTUREGROUPS)
		{
			// Parent structure group of a structure group
			StructureGroupPropertyWrapper properties = (StructureGroupPropertyWrapper) relatedEntry.getPropertyWrapper();
			String parentSgUri = properties.getParent();
			// An unparsable parent URI makes loadParentSg return null, and buildEntry turns that
			// null into a not-found FeedBuildingException.
			return buildEntry(loadParentSg(parentSgUri), true);
		}
		return generateRelationError(relatedEntry);
	}

	/**
	 * Splits the parent URI into publication and item ids for getStructureGroup. A ParseException
	 * is swallowed and reported as null, which callers treat as not found.
	 */
	private StructureGroup loadParentSg(String parentSgUri) throws JPQLExecutionException
	{
		try
		{
			TCMURI parsedSgUri = new TCMURI(parentSgUri);
			return getStructureGroup(parsedSgUri.getPublicationId(), parsedSgUri.getItemId());
		}
		catch (ParseException e)
		{
			// Invalid URI, return null
			return null;
		}
	}

	private static RelatedKeyword getStructureGroupByPage(int publicationId, int pageId) throws JPQLExecutionException
	{
		// Looks up the page-to-keyword relation by publication id, page item id and a fixed
		// taxFacetType value of 4 through the executor's single-result execute. The caller checks
		// the result for null.
		RelatedKeyword relatedKeyword = JPQLExecutor.getExecutor(RelatedKeyword.class).
				addParam("publicationId", publicationId).
				addParam("itemId", pageId).
				addParam("taxFacetType", 4).
				execute();
		return relatedKeyword;
	}
}
