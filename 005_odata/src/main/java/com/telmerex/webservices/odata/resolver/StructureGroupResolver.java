/*
 * Resolves navigation to a structure group; entry and collection requests only return usage
 * errors. From a PAGES entry it finds the RelatedKeyword row that links the page to its structure
 * group, then loads that group. From a STRUCTUREGROUPS entry it parses the Parent URI and loads
 * the parent group; ParentResolver sends structure group entries here. Both paths load the group
 * with getStructureGroup and build it with buildEntry, while any other entry type gets the base
 * class's relation error.
 */
package com.telmerex.webservices.odata.resolver;

import com.telmerex.storage.RelatedKeyword;
import com.telmerex.storage.StructureGroup;
import com.telmerex.util.TCMURI;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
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

/**
 * Resolve relation(the Structure Group for Page) for a Page entry.
 */
public class StructureGroupResolver extends StructureGroupsResolver {

	private static final Logger LOG = LoggerFactory
			.getLogger(StructureGroupResolver.class);

	public StructureGroupResolver(ODataInputElement oDataInputElement) {
		super(oDataInputElement);
	}

	@Override
	protected ODataBase resolveEntry() {
		LOG.debug("Resolve entry on StructureGroup relation is not supported");
		return new ODataErrorResponse("","StructureGroup is not a valid Collection, use '/StructureGroups(Id=integer,PublicationId=integer)'");
	}

	@Override
	protected ODataBase resolveCollection() {
		LOG.debug("Resolve collection on StructureGroup relation is not supported");
		return new ODataErrorResponse("","StructureGroup is not a valid Collection, use '/StructureGroups'");
	}

	@Override
	protected ODataBase resolveRelation(
			final ODataEntry relatedEntry)
			throws FeedBuildingException, JPQLExecutionException {
		if (relatedEntry.getEntryType() == DefaultDataTypeBundle.PAGES) {
			LOG.debug("Resolving StructureGroup relation for Page: " + relatedEntry.getId());
			PagePropertyWrapper pageMetaPropertyWrapper = (PagePropertyWrapper) relatedEntry
					.getPropertyWrapper();
			// The page's item id and publication id are read from its own properties and used as
			// query keys.
			int pageId = parseIdentifier(pageMetaPropertyWrapper.getItemId().getValue());
			int publicationId = parseIdentifier(pageMetaPropertyWrapper.getPublicationId().getValue());
			// The link is stored as a RelatedKeyword row whose keyword id is the structure group
			// id. For example, a page in publication 5 whose row has keyword id 9 resolves to
			// structure group 9 in publication 5.
			RelatedKeyword structureGroupPageRelation = getStructureGroupByPage(publicationId, pageId);
			if(structureGroupPageRelation != null) {
				int structureGroupId = structureGroupPageRelation.getKeywordId();
				LOG.debug("Resolved Structure Group: " + structureGroupPageRelation.getKeywordId() + " in Publication: " + publicationId + " for Structure Group: " + relatedEntry.getId());
				return buildEntry(getStructureGroup(publicationId, structureGroupId), true);
			}
			// No linking row means no entry can be built, so a not-found error is returned.
			return new ODataErrorResponse("","Unable to build feed/entry based on input: No resource was found for the requested item");
		}
		else if (relatedEntry.getEntryType() == DefaultDataTypeBundle.STRUCTUREGROUPS) {
			StructureGroupPropertyWrapper properties = (StructureGroupPropertyWrapper) relatedEntry.getPropertyWrapper();
			// For structure groups, the Parent property is read as a plain String.
			String parentSgUri = properties.getParent();
			// loadParentSg returns null when the URI cannot be parsed, and that null is passed to
			// buildEntry.
			return buildEntry(loadParentSg(parentSgUri), true);
		}
		return generateRelationError(relatedEntry);
	}
	
	/**
	 * Parses the URI as a TCMURI and uses only its publication id and item id; its item type is
	 * not used in the lookup.
	 */
	private StructureGroup loadParentSg(String parentSgUri) throws JPQLExecutionException {
        try {
            TCMURI parsedSgUri = new TCMURI(parentSgUri);
            return getStructureGroup(parsedSgUri.getPublicationId(), parsedSgUri.getItemId());
        } catch (ParseException e1) {
            //nothing to do, just return null
        }
        return null;
	}
	
	/**
	 * Queries RelatedKeyword by publication and page id with a fixed taxFacetType of 4, and casts
	 * the executor's single result.
	 */
	private static RelatedKeyword getStructureGroupByPage(int publicationId, int pageId) throws JPQLExecutionException {
		RelatedKeyword relatedKeyword = (RelatedKeyword) JPQLExecutor
				.getExecutor(RelatedKeyword.class)
				.addParam("publicationId", publicationId)
				.addParam("itemId", pageId)
				.addParam("taxFacetType", 4)
				.execute();
		return relatedKeyword;
	}
}
