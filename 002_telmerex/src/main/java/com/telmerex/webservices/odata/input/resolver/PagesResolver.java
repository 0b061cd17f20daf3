/*
 * Resolves PageMeta records for OData Pages requests. A page can be one entry addressed by ItemId
 * and PublicationId, part of a feed of all pages, or reached from a Publication, StructureGroup,
 * Keyword or ComponentPresentation entry. Each relation branch reads the ids it needs from the
 * previous entry's property wrapper and runs a JPQLExecutor query over PageMeta, joined to
 * RelatedKeyword or LinkInfo where needed. buildPageEntries then wraps the results in an
 * ODataFeed. When the input element is not a collection, each supported relation falls back to
 * resolveEntry and its URL identifiers. getPage is protected, and PageResolver reuses it for its
 * PageContent and CustomMeta relations.
 */
package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.RelatedKeyword;
import com.telmerex.webservices.odata.builders.PageEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;
import com.telmerex.webservices.odata.model.wrappers.ComponentPresentationPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.KeywordPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.StructureGroupPropertyWrapper;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves Pages as entries, as a collection and through relations with other entities.
 * 
 */
public class PagesResolver extends ResolverBase {

    private final Logger log = LoggerFactory.getLogger(PagesResolver.class);

    /**
     * Constructor uses ODataInputElement and builds Page entry builder
     * @param oDataInputElement
     */
    public PagesResolver(ODataInputElement oDataInputElement) {
        // Each resolver instance hands the base class its own new PageEntryBuilder.
        super(oDataInputElement, new PageEntryBuilder());
    }

    /**
     * Build single Page using ItemId and PublicationId from the URL
     * @return single Page
     */
    @Override
    protected ODataBase resolveEntry() throws JPQLExecutionException {
        log.debug("Resolving Pages entry.");

        // Identifiers are read as strings and parsed inside the try, so a missing or non-numeric
        // ItemId or PublicationId becomes a parse error response. For example, ItemId=5 with
        // PublicationId=x returns generatePageIdentifierError. JPQLExecutionException is not
        // caught here and propagates.
        String publicationIdValue = oDataInputElement.getIdentifier("PublicationId");
        String itemIdValue = oDataInputElement.getIdentifier("ItemId");

        try {
            int itemId = Integer.parseInt(itemIdValue);
            int publicationId = Integer.parseInt(publicationIdValue);

            // itemId is passed as getPage's pageId argument, and getPage takes the publication id
            // first.
            PageMeta page = getPage(publicationId, itemId);

            return buildEntry(page, true);
        } catch (NumberFormatException e) {
            log.debug(String.format("Could not parse itemId=%s and/or publicationId=%s. Returning error message!!!", itemIdValue, publicationIdValue), e);

            return generatePageIdentifierError();
        } catch (FeedBuildingException e) {
            log.debug(String.format("Exception while trying to build feed entry for itemId=%s and publicationId=%s!", itemIdValue, publicationIdValue), e);

            return generateError(e);
        }
    }

    /**
     * Resolves addressing Pages as a collection, Returns whole collection back
     * @throws FeedBuildingException
     * @throws JPQLExecutionException
     */
    @Override
    protected ODataBase resolveCollection() throws FeedBuildingException, JPQLExecutionException {
        log.debug("Resolving Pages as a collection. Returning all Pages from storage.");
        // -1 is the sentinel for which getPages adds no publicationId parameter.
        return buildPageEntries(getPages(-1));
    }

    /**
     * Resolves Page relation with Publication, StructureGroup, Keyword and ComponentPresentation
     * @param previouslyResolvedEntry
     * @return Pages
     * @throws FeedBuildingException
     * @throws JPQLExecutionException
     */
    @Override
    protected ODataBase resolveRelation(ODataEntry previouslyResolvedEntry) throws FeedBuildingException, JPQLExecutionException {
        log.debug("Resolve Pages relation to {} .", previouslyResolvedEntry.getEntryType());
        if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.PUBLICATIONS) {
            // For a collection, the publication's pages are listed using the inherited
            // getPublicationId, not an id read from previouslyResolvedEntry. Otherwise the single
            // page comes from the URL identifiers through resolveEntry.
            if (oDataInputElement.isCollection()) {
                return buildPageEntries(getPages(getPublicationId()));
            } else {
                return resolveEntry();
            }
        } else if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.STRUCTUREGROUPS) {
            if (oDataInputElement.isCollection()) {
                // The cast expects a STRUCTUREGROUPS entry to carry a
                // StructureGroupPropertyWrapper; any other wrapper type would throw
                // ClassCastException. Its id values are text, which the inherited parseIdentifier
                // converts to ints.
                StructureGroupPropertyWrapper sgProperties = (StructureGroupPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
                String sgIdValue = sgProperties.getId().getValue();
                String publicationIdValue = sgProperties.getPublicationId().getValue();

                int publicationId = parseIdentifier(publicationIdValue);
                int sgId = parseIdentifier(sgIdValue);
                // Two int arguments select the structure-group overload of getPages.
                return buildPageEntries(getPages(publicationId, sgId));
            } else {
                return resolveEntry();
            }
        } else if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.KEYWORDS) {
            if (oDataInputElement.isCollection()) {
                KeywordPropertyWrapper properties = (KeywordPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();

                int publicationId = parseIdentifier(properties.getPublicationId().getValue());
                // The keyword relation needs three ids, because getRelatedPages binds taxonomyId
                // as well as keywordId.
                int keywordId = parseIdentifier(properties.getId().getValue());
                int taxonomyId = parseIdentifier(properties.getTaxonomyId().getValue());

                return buildPageEntries(getRelatedPages(publicationId, keywordId, taxonomyId));
            } else {
                return resolveEntry();
            }
        } else if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.COMPONENTPRESENTATIONS) {
            if (oDataInputElement.isCollection()) {
                ComponentPresentationPropertyWrapper properties = (ComponentPresentationPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();

                int publicationId = parseIdentifier(properties.getPublicationId().getValue());
                // With component and template ids, the three-argument getPages overload is
                // selected, and it joins through LinkInfo.
                int componentId = parseIdentifier(properties.getComponentId().getValue());
                int templateId = parseIdentifier(properties.getTemplateId().getValue());

                return buildPageEntries(getPages(publicationId, componentId, templateId));
            } else {
                return resolveEntry();
            }
        } else {
            log.debug("Pages relation with: {} is not supported!!! Returning error message.", previouslyResolvedEntry.getEntryType());
            return generateRelationError(previouslyResolvedEntry);
        }
    }

    /**
     * Creates ODataFeed with all Page entries.
     */
    private ODataFeed buildPageEntries(List<PageMeta> pageMetas) throws FeedBuildingException, JPQLExecutionException {
        ODataFeed feed = new ODataFeed(ODataFeed.PAGE_TITLE, getRequestUrl(), getBaseUrl());
        feed.setUpdated(new Date());

        // An empty list yields an empty feed. A FeedBuildingException from any entry aborts the
        // whole feed and propagates.
        for (PageMeta pageMeta : pageMetas) {
            feed.addEntry(buildEntry(pageMeta, true));
        }

        return feed;
    }

    /**
     * Gets single Page from JPQLExecutor using pageId and publicationId
     * @param publicationId
     * @param pageId
     * @throws JPQLExecutionException
     */
    protected PageMeta getPage(int publicationId, int pageId) throws JPQLExecutionException {

        log.debug("Getting pageMeta for pageId={} and publicationId={}.", pageId, publicationId);

        // The page id is bound under the parameter name itemId, and the single result is cast to
        // PageMeta.
        return (PageMeta) JPQLExecutor.getExecutor(PageMeta.class).addParam("publicationId", publicationId).addParam("itemId", pageId).execute();
    }

    /**
     * Gets list of Pages from JPQLExecutor.
     * @param publicationId
     * @throws JPQLExecutionException
     */
    private List<PageMeta> getPages(int publicationId) throws JPQLExecutionException {

        // Any value other than -1, including 0, is applied as a publicationId filter.
        if (publicationId != -1) {
            log.debug("Getting pages for publicationId={}.", publicationId);

            return JPQLExecutor.getExecutor(PageMeta.class).addParam("publicationId", publicationId).executeList(getRequestParametersMap());
        } else {
            log.debug("Getting all pages.");

            return JPQLExecutor.getExecutor(PageMeta.class).executeList(getRequestParametersMap());
        }
    }

    /**
     * Gets list of Pages from JPQLExecutor.
     * @param publicationId
     * @param sgId
     * @throws JPQLExecutionException
     */
    private List<PageMeta> getPages(int publicationId, int sgId) throws JPQLExecutionException {
        log.debug("Getting pages for publicationId={} and structureGroupId={}.", publicationId, sgId);

        // PageMeta is joined to RelatedKeyword on matching publicationId and itemId pairs, and the
        // structure group id is bound as keywordId.
        return JPQLExecutor.getExecutor(PageMeta.class).addParam("publicationId", publicationId)
                .join(RelatedKeyword.class, new String[] { "publicationId", "itemId" }, new String[] { "publicationId", "itemId" }).addParam("keywordId", sgId)
                .executeList(getRequestParametersMap());
    }

    /**
     * Gets list of Pages from JPQLExecutor.
     * @param publicationId
     * @param keywordId
     * @param taxonomyId
     * @throws JPQLExecutionException
     */
    private List<PageMeta> getRelatedPages(int publicationId, int keywordId, int taxonomyId) throws JPQLExecutionException {
        log.debug("Getting related pages for publicationId={} and keywordId={}.", publicationId, keywordId);

        // This uses the same RelatedKeyword join as the structure-group query, with taxonomyId
        // bound as a further parameter.
        return JPQLExecutor.getExecutor(PageMeta.class).addParam("publicationId", publicationId)
                .join(RelatedKeyword.class, new String[] { "publicationId", "itemId" }, new String[] { "publicationId", "itemId" }).addParam("keywordId", keywordId)
                .addParam("taxonomyId", taxonomyId).executeList(getRequestParametersMap());
    }

    /**
     * Gets list of Pages from JPQLExecutor.
     * @param publicationId
     * @param componentId
     * @param templateId
     * @throws JPQLExecutionException
     */
    private List<PageMeta> getPages(int publicationId, int componentId, int templateId) throws JPQLExecutionException {
        log.debug("Getting pages for publicationId={}, componentId={} and templateId={}.", publicationId, componentId, templateId);

        // Here the join pairs PageMeta itemId with LinkInfo pageId, and publicationId with
        // publicationId, so the column pairing differs from the RelatedKeyword joins. templateId
        // and componentId are then bound as parameters.
        return JPQLExecutor.getExecutor(PageMeta.class).addParam("publicationId", publicationId)
                .join(LinkInfo.class, new String[] { "itemId", "publicationId" }, new String[] { "pageId", "publicationId" }).addParam("templateId", templateId)
                .addParam("componentId", componentId).executeList(getRequestParametersMap());
    }

    private static ODataBase generatePageIdentifierError() {
        return new ODataErrorResponse("", "Unable to parse page identifier, use Pages(ItemId=integer,PublicationId=integer)");
    }

    /**
     * Only FeedBuildingException is accepted, and its message is appended to the error text.
     */
    private static ODataBase generateError(FeedBuildingException e) {
        return new ODataErrorResponse("", "Unable to build page entry: " + e.getMessage());
    }
}
