/*
 * Resolves OData requests for custom meta values into feeds or single entries, querying with
 * JPQLExecutor and building entries through the CustomMetaEntryBuilder handed to the base class. A
 * plain collection request lists every value, narrowed only by the request parameter map. A single
 * entry is looked up by a numeric "Id" or "id" identifier. A relation from a resolved keyword,
 * component, page or publication entry reads ids from that entry's property wrapper and filters by
 * publication, item and a fixed item type. resolveEntry turns parsing, query and build failures
 * into ODataErrorResponse objects, while the other paths pass FeedBuildingException and
 * JPQLExecutionException up to the caller.
 */
package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.storage.CustomMetaValue;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.builders.CustomMetaEntryBuilder;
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
import com.telmerex.webservices.odata.model.wrappers.PublicationPropertyWrapper;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomMetasResolver extends ResolverBase {

  private static final Logger LOG = LoggerFactory.getLogger(CustomMetasResolver.class);
    /**
     * Constructor.
     * 
     * @param oDataInputElement ODataInputElement
     */
    public CustomMetasResolver(final ODataInputElement oDataInputElement) {
        super(oDataInputElement, new CustomMetaEntryBuilder());
    }

    /**
     * Dispatches on the type of the entry resolved before this one. For each supported type, a
     * collection request queries values tied to that entry. A non-collection request falls back to
     * resolveEntry, which ignores the related entry and uses this request's own identifier. Feed
     * entries here are built without namespaces.
     */
    @Override
    protected ODataBase resolveRelation(final ODataEntry previouslyResolvedEntry) 
            throws FeedBuildingException, JPQLExecutionException {
        if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.KEYWORDS) {
            if (oDataInputElement.isCollection()) {
                // Relies on an entry of type KEYWORDS carrying a KeywordPropertyWrapper; the other
                // branches make the same assumption for their own wrapper classes.
                KeywordPropertyWrapper keywordProperties = (KeywordPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
                // For keywords, the wrapper's getId value serves as the item id. The component and
                // page branches read getItemId instead.
                return buildCustomMetaEntries(
                            getCustomMetaByKeywords(
                                    parseIdentifier(keywordProperties.getPublicationId().getValue()),
                                    parseIdentifier(keywordProperties.getId().getValue())), false);
            } else {
                return resolveEntry();
            }
        } else if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.COMPONENTS) {
            if (oDataInputElement.isCollection()) {
                ComponentPropertyWrapper cpProperties = (ComponentPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
                return buildCustomMetaEntries(
                    getCustomMetaByComponent(
                            parseIdentifier(cpProperties.getPublicationId().getValue()), 
                            parseIdentifier(cpProperties.getItemId().getValue())), false);
            } else {
                return resolveEntry();
            }
        } else if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.PAGES) {
            if (oDataInputElement.isCollection()) {
                PagePropertyWrapper psProperties = (PagePropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
                return buildCustomMetaEntries(
                        getCustomMetaByPages(
                                parseIdentifier(psProperties.getPublicationId().getValue()), 
                                parseIdentifier(psProperties.getItemId().getValue())), false);
            } else {
                return resolveEntry();
            }
        } else if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.PUBLICATIONS) {
            if (oDataInputElement.isCollection()) {
                PublicationPropertyWrapper pubProperties = (PublicationPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
                // Publications are filtered only by publication id, with no item id or item type.
                return buildCustomMetaEntries(getCustomMetas(parseIdentifier(pubProperties.getId().getValue())), false);
            } else {
                return resolveEntry();
            }
        }
        // Reached for any other entry type, including CUSTOMMETAS itself; the message embeds the
        // type name.
        return new ODataErrorResponse("", "The entity relation with: "
                        + previouslyResolvedEntry.getEntryType() + " is not supported");
    }

    @Override
    protected ODataBase resolveCollection() throws FeedBuildingException, JPQLExecutionException {
        // No publication or item filter is added, so the request parameter map is the only thing
        // narrowing the list.
        return buildCustomMetaEntries(getCustomMetas(), false);
    }

    @Override
    protected ODataBase resolveEntry() {
        // Both spellings are read, and "Id" wins when both are present: Id="5" with id="7" looks
        // up 5. If Id is non-numeric, e.g. Id="abc" with id="7", the parse failure is only logged,
        // the else-if is skipped, and the generic parse error is returned instead of trying 7.
        String customMetaIdValue = oDataInputElement.getIdentifier("Id");
        String lowercaseCustomMetaIdValue = oDataInputElement.getIdentifier("id");
        if (StringUtils.isNotEmpty(customMetaIdValue)) {
            try {
                final int customMetaValueId = Integer.parseInt(customMetaIdValue);
                // true asks for namespaces on a standalone entry, while feed entries from
                // buildCustomMetaEntries use false.
                return buildEntry(getCustomMeta(customMetaValueId), true);
            } catch (NumberFormatException e) { 
                // A bad number is only logged at debug level; control falls through to the error
                // response at the end of the method.
                LOG.debug("Unable to parse identifier, use CustomMetas(Id=integer)", e);
            } catch (FeedBuildingException e) { 
                return new ODataErrorResponse("", "Unable to build CustomMeta entry: " + e.getMessage()); 
            } catch (JPQLExecutionException e) {
                return new ODataErrorResponse("", "Unable to retrieve CustomMeta entry: " + e.getMessage());
            }
        } else if (StringUtils.isNotEmpty(lowercaseCustomMetaIdValue)) {
            try {
                final int customMetaValueId = Integer.parseInt(lowercaseCustomMetaIdValue);
                return buildEntry(getCustomMeta(customMetaValueId), true);
            } catch (NumberFormatException e) { 
                LOG.debug("Unable to parse identifier, use CustomMetas(id=integer)", e);
            } catch (FeedBuildingException e) { 
                return new ODataErrorResponse("", "Unable to build CustomMeta entry: " + e.getMessage()); 
            } catch (JPQLExecutionException e) {
                return new ODataErrorResponse("", "Unable to retrieve CustomMeta entry: " + e.getMessage());
            }
        }
        // Also returned when both identifiers are empty or missing.
        return new ODataErrorResponse("", "Unable to parse identifier, use CustomMetas(Id=integer)");
    }
    
    
    /**
     * Creates a feed with the custom-meta title and the request and base URLs, stamps it with the
     * current time, then appends one entry per value in list order. An empty list yields an empty
     * feed, and an exception from any single entry aborts the whole feed. Every caller in this
     * class passes false for requiresNameSpaces.
     */
    private ODataFeed buildCustomMetaEntries(final List<CustomMetaValue> customMetaValue, 
            final boolean requiresNameSpaces) throws FeedBuildingException, JPQLExecutionException {
        final ODataFeed feed = new ODataFeed(ODataFeed.CUSTOMMETA_FEED_TITLE, getRequestUrl(), getBaseUrl());
        feed.setUpdated(new Date());
        for (final CustomMetaValue cm : customMetaValue) {
            feed.addEntry(buildEntry(cm, requiresNameSpaces));
        }
        return feed;
    }
    
    
   /**
    * Gets a list of custom metas.
    * @param publicationId The publication id.
    * @return The list of custom metas.
    * @throws JPQLExecutionException JPQLExecutionException
    */
    private List<CustomMetaValue> getCustomMetas(final int publicationId) throws JPQLExecutionException {
        // The publication id is bound as a named parameter, and the request parameter map is
        // applied on top of it.
        return JPQLExecutor
                .getExecutor(CustomMetaValue.class)
                .addParam("publicationId", publicationId)
                .executeList(getRequestParametersMap());
    }
    
    /**
    * Gets a custom meta by its id.
    *
    * @param customMetaValueId The custom meta value id.
    * @return The custom meta.
    * @throws JPQLExecutionException JPQLExecutionException
    */
    private static CustomMetaValue getCustomMeta(final int customMetaValueId) throws JPQLExecutionException {
          // Static and without the request parameter map, so only the id narrows the query; the
          // single result is cast to CustomMetaValue.
          return (CustomMetaValue) JPQLExecutor
                  .getExecutor(CustomMetaValue.class)
                   .addParam("customMetaValueId", customMetaValueId)
                  .execute();
      }
    
   /**
    * Gets a list custom meta for a component.
    *
    * @param publicationId The publication id.
    * @param componentId The component id.
    * @return The list of custom metas.
    * @throws JPQLExecutionException JPQLExecutionException
    */
    private List<CustomMetaValue> getCustomMetaByComponent(final int publicationId, final int componentId)
            throws JPQLExecutionException {
        // Item type is fixed at 16, the same value KeywordsResolver passes for its COMPONENTS
        // relation, so results are limited to that item type as well as the publication and item
        // ids.
        return JPQLExecutor
                .getExecutor(CustomMetaValue.class)
                .addParam("publicationId", publicationId)
                .addParam("itemId", componentId)
                .addParam("itemType", 16)
                .executeList(getRequestParametersMap());
    }
    
    /**
    * Gets a list of custom metas for a keyword.
    *
    * @param publicationId The publication id.
    * @param keywordId The keyword id.
    * @return The list of custom metas.
    * @throws JPQLExecutionException JPQLExecutionException
    */
    private List<CustomMetaValue> getCustomMetaByKeywords(final int publicationId, final int keywordId) 
            throws JPQLExecutionException {
        // Item type is fixed at 1024 for keyword-related values.
        return JPQLExecutor
                .getExecutor(CustomMetaValue.class)
                .addParam("publicationId", publicationId)
                .addParam("itemId", keywordId)
                .addParam("itemType", 1024)
                .executeList(getRequestParametersMap());
    }
    
    /**
    * Gets a list of custom metas for a page.
    *
    * @param publicationId The publication id.
    * @param pageId The page id.
    * @return The list of custom metas.
    * @throws JPQLExecutionException JPQLExecutionException
    */
   private List<CustomMetaValue> getCustomMetaByPages(final int publicationId, final int pageId)
           throws JPQLExecutionException {
       // Item type is fixed at 64, the same value KeywordsResolver passes for its PAGES relation.
       return JPQLExecutor
               .getExecutor(CustomMetaValue.class)
               .addParam("publicationId", publicationId)
               .addParam("itemId", pageId)
               .addParam("itemType", 64)
               .executeList(getRequestParametersMap());
   }
   
    /**
    * Gets a list of all custom metas.
    *
    * @return The list of custom metas.
    * @throws JPQLExecutionException JPQLExecutionException
    */
    private List<CustomMetaValue> getCustomMetas() throws JPQLExecutionException {
        // No parameters are bound, so every stored value is a candidate before the request
        // parameter map is applied.
        return JPQLExecutor
                .getExecutor(CustomMetaValue.class)
                .executeList(getRequestParametersMap());
    }
    
   
}
