/*
 * Resolves the parent of a Keyword or Structure Group entry; asking for it as an entry or as a
 * collection only returns an error response. A Structure Group entry is handed to a new
 * StructureGroupResolver, which reads the entry's Parent property. For a Keyword entry, the
 * taxonomy id and the parent URI come from the entry's properties. A JPQL query then loads the
 * parent keyword, and a new KeywordResolver builds it into an entry. Both helper resolvers get
 * this request's parameters, request URL and base URL before they are used, and any other entry
 * type gets the base class's relation error.
 */
package com.telmerex.webservices.odata.resolver;

import com.telmerex.storage.Keyword;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCMURI;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.input.resolver.ResolverBase;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.wrappers.KeywordPropertyWrapper;

import java.text.ParseException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolve relation(properties) collection and entry for the Keyword entry.
 */
public class ParentResolver extends ResolverBase {

    private static final Logger LOG = LoggerFactory.getLogger(ParentResolver.class);
    /**
     * Usage message that both unsupported paths send back, telling the caller to address a single
     * keyword by its three integer keys.
     */
    private static final String RESOLVE_ERROR = "Keyword is not a valid Collection, use Keywords(Id=integer,TaxonomyId=integer,PublicationId=integer)";

    public ParentResolver(ODataInputElement oDataInputElement) {
        // No entry builder is given to the base class because this resolver never calls buildEntry
        // itself; the delegated resolvers build the returned entries.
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
    protected ODataBase resolveRelation(final ODataEntry previouslyResolvedEntry) throws FeedBuildingException, JPQLExecutionException {
    	if(previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.STRUCTUREGROUPS)
    	{
    		// The helper is created fresh for each call, so the request parameters, request URL
    		// and base URL are copied into it before resolveRelation, so that it works from the
    		// same request as this resolver.
    		StructureGroupResolver sgResolver = new StructureGroupResolver(oDataInputElement);
            sgResolver.setRequestParametersMap(getRequestParametersMap());
            sgResolver.setRequestUrl(getRequestUrl());
            sgResolver.setBaseUrl(getBaseUrl());
            
            // StructureGroupResolver treats a STRUCTUREGROUPS entry by loading the structure group
            // named in its Parent property, so this returns the parent group.
            return sgResolver.resolveRelation(previouslyResolvedEntry);
    	}
    	else if (previouslyResolvedEntry.getEntryType()== DefaultDataTypeBundle.KEYWORDS) {
            // The cast relies on KEYWORDS entries carrying a KeywordPropertyWrapper. The taxonomy
            // id is taken from the child entry, while publication, item id and item type come from
            // the parent URI.
            KeywordPropertyWrapper properties = (KeywordPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
            int taxonomyId = parseIdentifier(properties.getTaxonomyId().getValue());
            String parentKeywordURI = properties.getParent().getValue();
            KeywordResolver kwResolver = new KeywordResolver(oDataInputElement);
            
            kwResolver.setRequestParametersMap(getRequestParametersMap());
            kwResolver.setRequestUrl(getRequestUrl());
            kwResolver.setBaseUrl(getBaseUrl());
            
            // buildKeywordEntry receives null when the parent URI is empty, cannot be parsed, or
            // matches no keyword row.
            return kwResolver.buildKeywordEntry(loadParentKeyword(parentKeywordURI, taxonomyId));
    	}
        return generateRelationError(previouslyResolvedEntry);
    }

    /**
     * Parses the parent URI as a TCMURI and queries Keyword by its publication id, item id and
     * item type together with the given taxonomy id, returning the first match.
     */
    private Keyword loadParentKeyword(String parentKeywordURI, int taxonomyId) throws JPQLExecutionException {
        if (StringUtils.isNotEmpty(parentKeywordURI)) {
            try {
                TCMURI parsedKeywordUri = new TCMURI(parentKeywordURI);
                JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(Keyword.class);
                jpqlExecutor.addParam("publicationId", parsedKeywordUri.getPublicationId());
                jpqlExecutor.addParam("taxonomyId", taxonomyId);
                jpqlExecutor.addParam("id", parsedKeywordUri.getItemId());
                jpqlExecutor.addParam("itemType", parsedKeywordUri.getItemType());
                // Passes null rather than getRequestParametersMap(), so no request parameters go
                // to this lookup.
                List<Keyword> keywords = jpqlExecutor.executeList(null);
                // If there are several matches, only the first is used; a null or empty result
                // falls through to the null return.
                if (keywords != null && keywords.size() > 0)
                    return keywords.get(0);
            } catch (ParseException e1) {
                //nothing to do, just return null
            }
        }
        // Reached for an empty URI, a ParseException or no matching row; the caller passes this
        // null on to buildKeywordEntry.
        return null;
    }
}
