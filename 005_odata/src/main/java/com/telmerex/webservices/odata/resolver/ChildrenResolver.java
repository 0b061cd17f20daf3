package com.telmerex.webservices.odata.resolver;

import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.builders.KeywordEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.resolver.ResolverBase;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

    /**
     * Children resolver resolves children Keyword/SG relations.
     * Returns Error if asked for Children entry or collection directly or not supported relation is used
     */

public class ChildrenResolver extends ResolverBase {

    private static final Logger LOG = LoggerFactory.getLogger(ChildrenResolver.class);

    private static final String RESOLVE_ERROR = "Children is not a Collection, please use Keyword/StructureGroup collections";

    /**
     * Constructor that uses KeywordEntryBuilder to do resolving
     * @param oDataInputElement converted URL in format of ODataInputElement
     */
    public ChildrenResolver(ODataInputElement oDataInputElement) {
        // The base constructor needs an entry builder. Entries are actually built by the
        // StructureGroups or Keywords resolver this class delegates to.
        super(oDataInputElement, new KeywordEntryBuilder());
    }

    @Override
    protected ODataBase resolveEntry() {
        LOG.debug("Resolve entry on Keyword/StructureGroup is not supported");
        // Children is only valid as a relation, so direct entry and collection requests get the
        // same error.
        return new ODataErrorResponse("", RESOLVE_ERROR);
    }

    @Override
    protected ODataBase resolveCollection() {
        LOG.debug("Resolve collection on Keyword/StructureGroup is not supported");
        return new ODataErrorResponse("", RESOLVE_ERROR);
    }

    /**
     * Delegates the relation to the StructureGroups or Keywords resolver, depending on the related entry type.
     * @param relatedEntry entry which relation to children is being resolved
     * @return ODataBase type object
     */
    @Override
    protected ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException, JPQLExecutionException {
        // Each call creates a new delegate. The request parameters, request URL and base URL must
        // be copied into it before resolving, so its query and links use this request's values.
        if (relatedEntry.getEntryType() == DefaultDataTypeBundle.STRUCTUREGROUPS){
            StructureGroupsResolver sgResolver = new StructureGroupsResolver(oDataInputElement);
            sgResolver.setRequestParametersMap(getRequestParametersMap());
            sgResolver.setRequestUrl(getRequestUrl());
            sgResolver.setBaseUrl(getBaseUrl());

            return sgResolver.resolveRelation(relatedEntry);

        } else if (relatedEntry.getEntryType() == DefaultDataTypeBundle.KEYWORDS){
            KeywordsResolver kwResolver = new KeywordsResolver(oDataInputElement);
            kwResolver.setRequestParametersMap(getRequestParametersMap());
            kwResolver.setRequestUrl(getRequestUrl());
            kwResolver.setBaseUrl(getBaseUrl());

            return kwResolver.resolveRelation(relatedEntry);

        } else {
            // Relations from any type other than StructureGroups or Keywords produce a relation
            // error.
            return generateRelationError(relatedEntry);
        }

    }
}
