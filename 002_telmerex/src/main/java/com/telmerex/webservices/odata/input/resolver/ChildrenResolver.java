/*
 * Handles the Children navigation, which exists only as a relation from a Keyword or
 * StructureGroup entry; direct entry and collection requests return an error. For a relation, it
 * creates a StructureGroupsResolver or KeywordsResolver for the same input element, copies in this
 * resolver's request parameters, request URL and base URL, and hands the parent entry to that
 * resolver's resolveRelation. Any other parent gets the relation error.
 */
package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.webservices.odata.builders.KeywordEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Children collection resolver. See {@link ResolverBase} for details.
 */
public class ChildrenResolver extends ResolverBase
{
    private static final Logger LOG = LoggerFactory.getLogger(ChildrenResolver.class);

    /**
     * Both direct request paths return this same message.
     */
    private static final String RESOLVE_ERROR = "Children is not a Collection, please use Keyword/StructureGroup collections";

    public ChildrenResolver(ODataInputElement oDataInputElement)
    {
        // The keyword builder is registered here, but the relation paths below build their results
        // through the delegate resolver instead.
        super(oDataInputElement, new KeywordEntryBuilder());
    }

    @Override
    protected ODataBase resolveEntry()
    {
        LOG.debug("Resolve entry on Keyword/StructureGroup is not supported");
        return new ODataErrorResponse("", RESOLVE_ERROR);
    }

    @Override
    protected ODataBase resolveCollection()
    {
        LOG.debug("Resolve collection on Keyword/StructureGroup is not supported");
        return new ODataErrorResponse("", RESOLVE_ERROR);
    }

    @Override
    protected ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException, JPQLExecutionException
    {
        if (relatedEntry.getEntryType() == ODataInputElementType.STRUCTUREGROUPS)
        {
            // Resolve Children collection based on the StructureGroups properties

            StructureGroupsResolver sgResolver = new StructureGroupsResolver(this.oDataInputElement);
            // The delegate is a new instance, so request state has to be copied in before
            // resolveRelation runs; without it the delegate would lack the parameters and URLs it
            // needs.
            sgResolver.setRequestParametersMap(getRequestParametersMap());
            sgResolver.setRequestUrl(getRequestUrl());
            sgResolver.setBaseUrl(getBaseUrl());

            // resolveRelation is protected, and this call works because both resolvers share a
            // package.
            return sgResolver.resolveRelation(relatedEntry);
        }
        else if (relatedEntry.getEntryType() == ODataInputElementType.KEYWORDS)
        {
            // Resolve Children collection based on the Keyword properties

            KeywordsResolver kwResolver = new KeywordsResolver(this.oDataInputElement);
            // The keyword delegate gets the same copying as the structure group path, for the same
            // reason.
            kwResolver.setRequestParametersMap(getRequestParametersMap());
            kwResolver.setRequestUrl(getRequestUrl());
            kwResolver.setBaseUrl(getBaseUrl());
            
            return kwResolver.resolveRelation(relatedEntry);
        }
        
        // Parents other than StructureGroups and Keywords are reported as an unsupported relation.
        return generateRelationError(relatedEntry);
    }
}
