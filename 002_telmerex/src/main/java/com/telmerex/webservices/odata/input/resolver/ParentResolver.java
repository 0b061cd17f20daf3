/*
 * Dispatches parent relation requests to the resolver for the related entry's type: a
 * StructureGroups entry goes to StructureGroupResolver and a Keywords entry goes to
 * KeywordResolver. Direct entry and collection requests return a fixed error response built from
 * RESOLVE_ERROR. It passes null as its entry builder, so it builds no entries itself and returns
 * whatever the delegate produces.
 */
package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParentResolver extends ResolverBase {

    private static final Logger LOG = LoggerFactory.getLogger(ParentResolver.class);

    private static final String RESOLVE_ERROR = "Keyword is not a valid Collection, use Keywords(Id=integer,TaxonomyId=integer,PublicationId=integer)";

    public ParentResolver(ODataInputElement oDataInputElement) {
        // The null builder is passed on to the base class; this class never calls buildEntry.
        super(oDataInputElement, null);
    }

    @Override
    protected ODataBase resolveEntry() {
        LOG.debug("Resolve entry on Keyword relation is not supported");
        return new ODataErrorResponse("", RESOLVE_ERROR);
    }

    @Override
    protected ODataBase resolveCollection() {
        LOG.debug("Resolve collection on Component relation is not supported");
        return new ODataErrorResponse("", RESOLVE_ERROR);
    }

    @Override
    protected ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException, JPQLExecutionException {
        if (relatedEntry.getEntryType() == ODataInputElementType.STRUCTUREGROUPS) {
            // A newly constructed delegate receives only the input element. The request parameter
            // map, request URL and base URL are therefore copied onto it before resolveRelation is
            // called.
            StructureGroupResolver sgResolver = new StructureGroupResolver(oDataInputElement);
            sgResolver.setRequestParametersMap(getRequestParametersMap());
            sgResolver.setRequestUrl(getRequestUrl());
            sgResolver.setBaseUrl(getBaseUrl());
            return sgResolver.resolveRelation(relatedEntry);
        } else if (relatedEntry.getEntryType() == ODataInputElementType.KEYWORDS) {
            // The keyword delegate gets the same three values copied across, in the same order,
            // before delegation.
            KeywordResolver kwResolver = new KeywordResolver(oDataInputElement);
            kwResolver.setRequestParametersMap(getRequestParametersMap());
            kwResolver.setRequestUrl(getRequestUrl());
            kwResolver.setBaseUrl(getBaseUrl());
            return kwResolver.resolveRelation(relatedEntry);
        } else {
            // Any other related entry type returns the response from generateRelationError.
            return generateRelationError(relatedEntry);
        }
    }
}
