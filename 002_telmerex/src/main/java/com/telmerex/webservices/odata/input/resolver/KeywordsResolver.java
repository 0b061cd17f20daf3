package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.Keyword;
import com.telmerex.storage.RelatedKeyword;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.builders.KeywordEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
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
 * Resolves taxonomy keywords: one keyword by its three-part key, all keywords, the keywords of a
 * publication, the keywords related to a component or page, and the direct children of a keyword.
 */
public class KeywordsResolver extends ResolverBase {
    
    private static final Logger LOG = LoggerFactory.getLogger(KeywordsResolver.class);
    
    private static final String PARSE_ERROR = "Unable to parse identifier, "
            + "use Keywords(Id=integer,TaxonomyId=integer,PublicationId=integer)";

    /**
     * Constructor.
     *
     * @param oDataInputElement ODataInputElement
     */
    public KeywordsResolver(final ODataInputElement oDataInputElement) {
        super(oDataInputElement, new KeywordEntryBuilder());
    }

    @Override
    protected ODataBase resolveEntry() {
        final String keywordIdValue = oDataInputElement.getIdentifier("Id");
        final String taxonomyIdValue = oDataInputElement.getIdentifier("TaxonomyId");
        final String publicationIdValue = oDataInputElement.getIdentifier("PublicationId");
        // The lookup needs all three keys. A non-integer value is logged at debug level and ends
        // in PARSE_ERROR below, which is the same response as for a missing key.
        if (StringUtils.isNotEmpty(keywordIdValue, taxonomyIdValue, publicationIdValue)) {
            try {
                final int keywordId = Integer.parseInt(keywordIdValue);
                final int taxonomyId = Integer.parseInt(taxonomyIdValue);
                final int publicationId = Integer.parseInt(publicationIdValue);
                final Keyword keyword = getKeyword(publicationId, taxonomyId, keywordId);
                // If no keyword is found, buildKeywordEntry throws, and the catch below returns an
                // error response with the "No resource was found" message.
                return buildKeywordEntry(keyword);
            } catch (NumberFormatException e) {
                LOG.debug("Unable to parse identifier, use Keywords(Id=integer,TaxonomyId=integer,PublicationId=integer)",
                        e); 
            } catch (FeedBuildingException e) { 
                return new ODataErrorResponse("", "Unable to build Keyword entry: " + e.getMessage()); 
            } catch (JPQLExecutionException e) {
                return new ODataErrorResponse("", "Unable to build Keyword entry: " + e.getMessage());
            }
        }                
        return new ODataErrorResponse("", PARSE_ERROR);
    }

    @Override
    protected ODataBase resolveCollection() throws FeedBuildingException, JPQLExecutionException {
        // The only filtering comes from the request parameters, so keywords from all publications
        // can be returned.
        final List<Keyword> keywords = getKeywords(getRequestParametersMap());
        return buildKeywordEntries(keywords);
    }

    @Override
    protected ODataBase resolveRelation(final ODataEntry relatedEntry) throws FeedBuildingException, JPQLExecutionException {
        // Component, page and publication relations return a feed only when a collection is
        // requested; otherwise they resolve this element's own keys. The keyword relation always
        // returns a feed of children.
        if (relatedEntry.getEntryType() == ODataInputElementType.COMPONENTS) {
            if (oDataInputElement.isCollection()) {
                final ComponentPropertyWrapper properties = (ComponentPropertyWrapper) relatedEntry.getPropertyWrapper();
                final int publicationId = parseIdentifier(properties.getPublicationId().getValue());
                final int itemId = parseIdentifier(properties.getItemId().getValue());
                // The item types 16 and 64 match the values CustomMetasResolver uses for
                // components and pages.
                return buildKeywordEntries(getRelatedKeywords(publicationId, itemId,
                        16, getRequestParametersMap()));
            } else {
                    return resolveEntry();
                }
        } else if (relatedEntry.getEntryType() == ODataInputElementType.PAGES) {
            if (oDataInputElement.isCollection()) {
                final PagePropertyWrapper properties = (PagePropertyWrapper) relatedEntry.getPropertyWrapper();
                final int publicationId = parseIdentifier(properties.getPublicationId().getValue());
                final int itemId = parseIdentifier(properties.getItemId().getValue());
                return buildKeywordEntries(getRelatedKeywords(publicationId, itemId,
                        64, getRequestParametersMap()));
            } else {
                    return resolveEntry();
                }
        } else if (relatedEntry.getEntryType() == ODataInputElementType.PUBLICATIONS) {
            if (oDataInputElement.isCollection()) {
                // The publication id comes from this resolver's getPublicationId, not from the
                // related entry's properties.
                return buildKeywordEntries(getKeywords(getPublicationId(), getRequestParametersMap()));
            } else {
                    return resolveEntry();
                }
        } else if (relatedEntry.getEntryType() == ODataInputElementType.KEYWORDS) {
            // The parent keyword's left, right and depth values select its direct children in
            // getChildKeywords.
            final KeywordPropertyWrapper properties = (KeywordPropertyWrapper) relatedEntry.getPropertyWrapper();
            final int publicationId = parseIdentifier(properties.getPublicationId().getValue());
            final int taxonomyId = parseIdentifier(properties.getTaxonomyId().getValue());
            final int left = parseIdentifier(properties.getLeft().getValue());
            final int right = parseIdentifier(properties.getRight().getValue());
            final int depth = parseIdentifier(properties.getDepth().getValue());
            return buildKeywordEntries(getChildKeywords(publicationId, taxonomyId, left, right, depth,
                    getRequestParametersMap()));
        }
        return generateRelationError(relatedEntry);
    }
    
    /**
     * Build entries from the generated keywords.
     * @param keywords The keywords to generate entries for.
     * @return The ODataFeed containing all entries.
     * @throws FeedBuildingException FeedBuildingException
     * @throws JPQLExecutionException JPQLExecutionException
     */
    protected ODataFeed buildKeywordEntries(final List<Keyword> keywords) 
            throws FeedBuildingException, JPQLExecutionException {
        // A null keyword anywhere in the list aborts the whole feed with FeedBuildingException. An
        // empty list gives a feed with no entries.
        final ODataFeed feed = new ODataFeed(ODataFeed.KEYWORD_TITLE, getRequestUrl(), getBaseUrl());
        feed.setUpdated(Calendar.getInstance().getTime());
        for (final Keyword keyword : keywords) {
            feed.addEntry(buildKeywordEntry(keyword));
        }
        return feed;
    }
    
    /**
     * Builds a single entry from a keyword object.
     * @param keyword The keyword to generate entries for.
     * @return The entry representing the keyword.
     * @throws FeedBuildingException FeedBuildingException
     * @throws JPQLExecutionException JPQLExecutionException
     */
    private ODataEntry buildKeywordEntry(final Keyword keyword) 
            throws FeedBuildingException, JPQLExecutionException {
        // A null keyword is turned into FeedBuildingException, which resolveEntry reports as an
        // error response.
        if (keyword != null) {
            return buildEntry(keyword, true);
        }
        throw new FeedBuildingException("No resource was found for the requested item");
    }
    

    /**
     * Gets a keyword entry by publication id, taxonomy id and keyword id.
     *
     * @param publicationId
     *            The publication id.
     * @param taxonomyId
     *            The taxonomy id.
     * @param keywordId
     *            The keyword id.
     * @return The keyword entry or null if none is found.
     * @throws JPQLExecutionException
     *             JPQLExecutionException
     */
    private static Keyword getKeyword(final int publicationId, final int taxonomyId,
            final int keywordId) throws JPQLExecutionException {
        LOG.debug("getKeyword({}, {}, {})", new Object[] {publicationId, taxonomyId, keywordId });
        final JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(Keyword.class);
        jpqlExecutor.addParam("publicationId", publicationId);
        jpqlExecutor.addParam("taxonomyId", taxonomyId);
        jpqlExecutor.addParam("id", keywordId);
        return (Keyword) jpqlExecutor.execute();
    }

    /**
     * Gets a list of all keyword nodes.
     *
     * @param requestParams request query parameters.
     * @return The list of keywords
     * @throws JPQLExecutionException JPQLExecutionException
     */
    private static List<Keyword> getKeywords(Map<String, String> requestParams) throws JPQLExecutionException {
          LOG.debug("getKeywords()");
          return JPQLExecutor
                .getExecutor(Keyword.class)
                .executeList(requestParams);
    }

    /**
     * Gets a list of keyword nodes.
     *
     * @param publicationId The publication id.
     * @param requestParams request query parameters.
     * @return The list of keywords.
     * @throws JPQLExecutionException JPQLExecutionException
     */
    private static List<Keyword> getKeywords(final int publicationId,
                                             final Map<String, String> requestParams)
                                            throws JPQLExecutionException {
        LOG.debug("getKeywords({})", publicationId);
        JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(Keyword.class);
        jpqlExecutor.addParam("publicationId", publicationId);
        return jpqlExecutor.executeList(requestParams);
    }

    /**
     * Gets a related keyword.
     *
     * @param publicationId The publication id.
     * @param itemId The "Item Id".
     * @return The related keyword.
     * @throws JPQLExecutionException JPQLExecutionException
     */
    protected static Keyword getKeyword(
            final int publicationId, final int itemId)
            throws JPQLExecutionException {
        // Matches on publication and keyword id only, with no taxonomy filter. KeywordResolver
        // uses this for custom meta relations.
        LOG.debug("getRelatedKeyword({}, {})", publicationId, itemId);
        final JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(Keyword.class);
        jpqlExecutor.addParam("publicationId", publicationId);
        jpqlExecutor.addParam("id", itemId);
        return (Keyword) jpqlExecutor.execute();
    }

    /**
     * Gets a list of related keywords to the component or page which has
     * become multiple in scope.
     *
     * @param publicationId The publication id.
     * @param itemId The item id.
     * @param itemType The item type.
     * @param requestParams request query parameters.
     * @return The related keywords.
     * @throws JPQLExecutionException JPQLExecutionException
     */
    private static List<Keyword> getRelatedKeywords(
            final int publicationId, final int itemId, final int itemType, 
            final Map<String, String> requestParams)
            throws JPQLExecutionException {
        LOG.debug("getRelatedKeywords({}, {})", publicationId, itemType);
        final JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(Keyword.class);
        // RelatedKeyword is joined on publication, keyword id and taxonomy, and ItemMeta on item
        // id and publication. This lets the itemType and itemId parameters narrow the result to
        // keywords attached to one item of that type.
        jpqlExecutor.join(RelatedKeyword.class, new String[] {"publicationId", "id", "taxonomyId" }, 
                new String[] {"publicationId", "keywordId", "taxonomyId" });
        jpqlExecutor.addParam("publicationId", publicationId);
        jpqlExecutor.join(ItemMeta.class, new String[] {"itemId", "publicationId" }, 
                new String[] {"itemId", "publicationId" });
        jpqlExecutor.addParam("itemType", itemType);
        jpqlExecutor.addParam("itemId", itemId);
        return jpqlExecutor.executeList(requestParams);
    }

    /**
     * Gets a list of keyword nodes that are children of the given keyword
     * node.
     *
     * @param publicationId The publication id.
     * @param taxonomyId The taxonomy id.
     * @param left A value used to construct the scope of which child nodes will be fetched.
     * @param right A value used to construct the scope of which child nodes will be fetched.
     * @param depth The depth of the keyword node.
     * @param requestParams request query parameters.
     * @return The children keywords.
     * @throws JPQLExecutionException JPQLExecutionException
     */
    private static List<Keyword> getChildKeywords(
            final int publicationId, final int taxonomyId, final int left,
            final int right, final int depth, final Map<String, String> requestParams)
            throws JPQLExecutionException {
        LOG.debug("getRelatedKeywords({}, {}, {}, {}, {})",
                new Object[] {publicationId, taxonomyId, left, right, depth });
        final JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(Keyword.class);
        jpqlExecutor.addParam("publicationId", publicationId);
        jpqlExecutor.addParam("taxonomyId", taxonomyId);
        // A descendant lies strictly inside the parent's left and right bounds, and depth + 1
        // keeps only the direct children. For example, with a parent at left 2, right 9, depth 1,
        // a child at left 3, right 4, depth 2 matches, but a grandchild at depth 3 does not.
        jpqlExecutor.addCondition("left", JPQLExecutor.OPERATOR.GREATER, left);
        jpqlExecutor.addCondition("right", JPQLExecutor.OPERATOR.LESS, right);
        jpqlExecutor.addCondition("depth", JPQLExecutor.OPERATOR.EQUAL, depth + 1);
        return jpqlExecutor.executeList(requestParams);
    }
}
