/*
 * Resolves OData requests for keywords in three ways: a single entry keyed by Id, TaxonomyId and
 * PublicationId; a collection filtered by request parameters; and navigation from components,
 * pages, publications or a parent keyword. Every path runs a JPQLExecutor query on Keyword and
 * turns each result into an entry through buildKeywordEntry, which rejects null;
 * buildKeywordEntries gathers lists into an ODataFeed. The static query helpers keep no state,
 * while the instance methods draw identifiers from the shared oDataInputElement and the request
 * parameter map. KeywordResolver extends this class and reuses its two-argument getKeyword.
 */
package com.telmerex.webservices.odata.resolver;

import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.Keyword;
import com.telmerex.storage.RelatedKeyword;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.builders.KeywordEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.input.resolver.ResolverBase;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;
import com.telmerex.webservices.odata.model.wrappers.ComponentPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.KeywordPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.PagePropertyWrapper;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>KeywordsResolver</code> resolves Keyword entries, collections
 * and relations.
 */
public class KeywordsResolver extends ResolverBase {
	private static final Logger LOG = LoggerFactory.getLogger(KeywordsResolver.class);
    /**
     * Serves both as the debug log message and as the error response text when the composite key
     * is missing or not numeric.
     */
    private static final String PARSE_ERROR = "Unable to parse identifier, use Keywords(Id=integer,TaxonomyId=integer,PublicationId=integer)";

    /**
     * Creates a new instance of the <code>KeywordsResolver</code> class.
     * 
     * @param oDataInputElement
     */
    public KeywordsResolver(final ODataInputElement oDataInputElement) {
        // Passes a new KeywordEntryBuilder to the base class; KeywordResolver reaches this
        // constructor through super.
        super(oDataInputElement, new KeywordEntryBuilder());
    }

    /** {@inheritDoc} */
    protected ODataBase resolveEntry() {
    	// All three key parts must pass StringUtils.isNotEmpty, or the lookup is skipped and the
    	// parse error returned. Example: Keywords(Id=5,TaxonomyId=2,PublicationId=3) queries
    	// publication 3, taxonomy 2, id 5, while TaxonomyId=x logs the NumberFormatException and
    	// also ends in the parse error.
    	String keywordIdValue = oDataInputElement.getIdentifier("Id");
    	String taxonomyIdValue = oDataInputElement.getIdentifier("TaxonomyId");
    	String publicationIdValue = oDataInputElement.getIdentifier("PublicationId");
        if (StringUtils.isNotEmpty(keywordIdValue,taxonomyIdValue,publicationIdValue)) {
            try {
            	int keywordId = Integer.parseInt(keywordIdValue);
            	int taxonomyId = Integer.parseInt(taxonomyIdValue);
            	int publicationId = Integer.parseInt(publicationIdValue);
            	// A missing keyword comes back as null, buildKeywordEntry then throws
            	// FeedBuildingException, and the caller receives "Unable to build Keyword entry:
            	// No resource was found for the requested item".
            	Keyword keyword = getKeyword(publicationId, taxonomyId, keywordId);
                return buildKeywordEntry(keyword);
            } catch (NumberFormatException e) {
                LOG.debug(PARSE_ERROR, e);
            } catch (FeedBuildingException e) {
                return new ODataErrorResponse("", "Unable to build Keyword entry: " + e.getMessage());
            } catch (JPQLExecutionException e) {
            	// Query failures share the message prefix used for build failures.
            	return new ODataErrorResponse("", "Unable to build Keyword entry: " + e.getMessage());
			}
        }
        return new ODataErrorResponse("", PARSE_ERROR);
    }
    
    /**
     * Request parameters are the only filter; an empty result gives an empty feed.
     */
    protected ODataBase resolveCollection() throws FeedBuildingException, JPQLExecutionException {
    	List<Keyword> keywords = getKeywords(getRequestParametersMap());    	
        return buildKeywordEntries(keywords);
    }

    /**
     * Component and page sources select the keywords linked to that item, with itemType 16 or 64
     * respectively. A publication source filters by getPublicationId() rather than by the related
     * entry's properties. For these three sources, a non-collection request falls back to
     * resolveEntry on the request's own key. A keyword source always produces a feed of its direct
     * children, whether or not a collection was requested, and any other source yields
     * generateRelationError.
     */
    protected ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException, JPQLExecutionException {
    	if (relatedEntry.getEntryType() == DefaultDataTypeBundle.COMPONENTS) {
    		// relation from Components
    		if (oDataInputElement.isCollection()) {
    			ComponentPropertyWrapper properties = (ComponentPropertyWrapper) relatedEntry.getPropertyWrapper();
    			int publicationId = parseIdentifier(properties.getPublicationId().getValue());
    			int itemId = parseIdentifier(properties.getItemId().getValue());
    			return buildKeywordEntries(getRelatedKeywords(publicationId, itemId, 16, getRequestParametersMap()));
    		} else
        		return resolveEntry();
        } else if (relatedEntry.getEntryType() == DefaultDataTypeBundle.PAGES) {
        	// relation from Pages
        	if (oDataInputElement.isCollection()) {
    			PagePropertyWrapper properties = (PagePropertyWrapper) relatedEntry.getPropertyWrapper();
    			int publicationId = parseIdentifier(properties.getPublicationId().getValue());
    			int itemId = parseIdentifier(properties.getItemId().getValue());
    			return buildKeywordEntries(getRelatedKeywords(publicationId, itemId, 64, getRequestParametersMap()));
    		} else
        		return resolveEntry();
        } else if (relatedEntry.getEntryType() == DefaultDataTypeBundle.PUBLICATIONS) {
        	// relation from Publications
        	if (oDataInputElement.isCollection()) {
    			return buildKeywordEntries(getKeywords(getPublicationId(), getRequestParametersMap()));
    		} else
        		return resolveEntry();
        } else if (relatedEntry.getEntryType() == DefaultDataTypeBundle.KEYWORDS) {
        	// relation from Keywords
        	KeywordPropertyWrapper properties = (KeywordPropertyWrapper) relatedEntry.getPropertyWrapper();
        	int publicationId = parseIdentifier(properties.getPublicationId().getValue());
        	int taxonomyId = parseIdentifier(properties.getTaxonomyId().getValue());
        	// The parent's left and right bounds and its depth are what getChildKeywords compares
        	// the candidates against.
        	int left = parseIdentifier(properties.getLeft().getValue());
        	int right = parseIdentifier(properties.getRight().getValue());
        	int depth = parseIdentifier(properties.getDepth().getValue());
        	return buildKeywordEntries(getChildKeywords(publicationId, taxonomyId, left, right, depth, getRequestParametersMap()));
        } else 
        	return generateRelationError(relatedEntry); 
    }

    /**
     * Builds the OData feed Keyword entries from a list of Keywords.
     * 
     * @param keywords
     *            List of {@link Keyword}
     * 
     * @return {@link ODataFeed}
     * @throws FeedBuildingException
     * @throws JPQLExecutionException 
     */
    protected ODataFeed buildKeywordEntries(final List<Keyword> keywords)
            throws FeedBuildingException, JPQLExecutionException {

        // Stamped with the current time on each call; a null in the list makes buildKeywordEntry
        // throw, which aborts the whole feed.
        ODataFeed feed = new ODataFeed(ODataFeed.KEYWORD_TITLE,
                getRequestUrl(), getBaseUrl());
        feed.setUpdated(Calendar.getInstance().getTime());

        for (Keyword keyword : keywords) {
            feed.addEntry(buildKeywordEntry(keyword));
        }
        return feed;
    }

    /**
     * Build a Keyword entry.
     * 
     * @param keyword
     * @return Keyword ODataEntry
     * @throws FeedBuildingException
     *             If the keyword is null or the entry fails to be created
     * @throws JPQLExecutionException 
     */
	public ODataEntry buildKeywordEntry(Keyword keyword) throws FeedBuildingException, JPQLExecutionException {
        if (keyword != null)
            return buildEntry(keyword, true);
        else
            throw new FeedBuildingException("No resource was found for the requested item");
	}
	
    
	/**
	 * retrieve single keyword base on primary key
	 * 
	 * @param publicationId
	 * @param taxonomyId
	 * @param keywordId
	 * @return Keyword
	 * @throws JPQLExecutionException 
	 */
    private static Keyword getKeyword(int publicationId, int taxonomyId, int keywordId) throws JPQLExecutionException {
    	LOG.debug("getKeyword({}, {}, {})", new Object[]{publicationId, taxonomyId, keywordId});
    	JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(Keyword.class);
    	jpqlExecutor.addParam("publicationId", publicationId);
    	jpqlExecutor.addParam("taxonomyId", taxonomyId);
    	jpqlExecutor.addParam("id", keywordId);
    	// executeList receives null instead of the request map, so URL parameters cannot alter
    	// this key lookup. Only the first match is used, and no match returns null.
    	List<Keyword> keywords = jpqlExecutor.executeList(null);
    	if (keywords != null && keywords.size() > 0)
    		return keywords.get(0);
		return null;
	}

    /**
     * retrieve keywords based on URL parameters
     * 
     * @param requestParams
     * @return List<Keyword>
     * @throws JPQLExecutionException 
     */
	private static List<Keyword> getKeywords(Map<String, String> requestParams) throws JPQLExecutionException {
		LOG.debug("getKeywords()");
		// No fixed parameters are added; the query is shaped only by requestParams.
		return JPQLExecutor.getExecutor(Keyword.class).executeList(requestParams);
	}

	/**
	 * retrieve keywords based on publicationId and URL parameters
	 * 
	 * @param publicationId
	 * @param requestParams
	 * @return List<Keyword>
	 * @throws JPQLExecutionException 
	 */
	private static List<Keyword> getKeywords(int publicationId, Map<String, String> requestParams) throws JPQLExecutionException {
    	LOG.debug("getKeywords({})", publicationId);
    	JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(Keyword.class);
    	jpqlExecutor.addParam("publicationId", publicationId);
    	return jpqlExecutor.executeList(requestParams);
	}

    /**
     * retrieve a single keyword for a publicationId and keyword item id
     * 
     * @param publicationId
     * @param itemId
     * @return Keyword
     * @throws JPQLExecutionException 
     */
    protected static Keyword getKeyword(int publicationId, int itemId) throws JPQLExecutionException {
    	// Unlike the three-part lookup, no taxonomy is fixed here, and execute is used with its
    	// result cast, without request parameters.
    	LOG.debug("getRelatedKeyword({}, {})", new Object[]{publicationId, itemId});
    	JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(Keyword.class);
    	jpqlExecutor.addParam("publicationId", publicationId);
    	jpqlExecutor.addParam("id", itemId);
    	return (Keyword) jpqlExecutor.execute();
	}

	/**
	 * retrieve related keywords for a publicationId, itemId and itemType and other URL
	 * parameters
	 * 
	 * @param publicationId
	 * @param itemId
	 * @param itemType
	 * @param requestParams
	 * @return List<Keyword>
	 * @throws JPQLExecutionException 
	 */
	private static List<Keyword> getRelatedKeywords(int publicationId, int itemId, int itemType, Map<String, String> requestParams)
    	throws JPQLExecutionException {
		
		LOG.debug("getRelatedKeywords({}, {})", new Object[]{publicationId, itemType});
    	// The two joins chain Keyword to RelatedKeyword on publication, keyword id and taxonomy,
    	// and then on to ItemMeta by item id and publication, so the itemId and itemType
    	// parameters pick the keywords attached to one item. Example: component 42 in publication
    	// 3 gives publicationId 3, itemType 16 and itemId 42.
    	JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(Keyword.class);
    	
    	// join with Related Keyword entity
    	jpqlExecutor.join(RelatedKeyword.class, new String[] {"publicationId", "id", "taxonomyId"}, new String[] {"publicationId", "keywordId", "taxonomyId"});
    	jpqlExecutor.addParam("publicationId", publicationId);
    	
    	jpqlExecutor.join(ItemMeta.class, new String[] { "itemId", "publicationId" }, new String[] { "itemId", "publicationId" });
    	jpqlExecutor.addParam("itemType", itemType);
    	jpqlExecutor.addParam("itemId", itemId);
    	return jpqlExecutor.executeList(requestParams);
	}
	
	/**
	 * retrieve the direct child keywords of a keyword, given its publicationId,
	 * taxonomyId, left/right bounds and depth, and other URL parameters
	 * 
	 * @param publicationId
	 * @param taxonomyId
	 * @param left
	 * @param right
	 * @param depth
	 * @param requestParams
	 * @return List<Keyword>
	 * @throws JPQLExecutionException 
	 */
	private static List<Keyword> getChildKeywords(int publicationId, int taxonomyId, int left, int right, int depth, Map<String, String> requestParams)
    	throws JPQLExecutionException {
		
		LOG.debug("getRelatedKeywords({}, {}, {}, {}, {})", new Object[]{publicationId, taxonomyId, left, right, depth});
    	JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(Keyword.class);
    	
    	jpqlExecutor.addParam("publicationId", publicationId);
    	jpqlExecutor.addParam("taxonomyId", taxonomyId);
    	// A descendant lies strictly inside the parent's left and right bounds, and requiring
    	// depth + 1 drops grandchildren, which also lie inside those bounds. Example: a parent
    	// with left 4, right 11 and depth 1 selects keywords with left > 4, right < 11 and depth
    	// 2.
    	jpqlExecutor.addCondition("left", JPQLExecutor.OPERATOR.GREATER, left);
    	jpqlExecutor.addCondition("right", JPQLExecutor.OPERATOR.LESS, right);
    	jpqlExecutor.addCondition("depth", JPQLExecutor.OPERATOR.EQUAL, depth + 1);
    	return jpqlExecutor.executeList(requestParams);
	}
}
