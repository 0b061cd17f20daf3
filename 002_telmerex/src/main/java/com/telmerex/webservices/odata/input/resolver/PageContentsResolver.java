/*
 * Resolves PageContent storage records for OData requests in three ways: as one entry addressed by
 * the PageId and PublicationId identifiers, as a feed of every record, or through a Publication
 * entry. Each path ends in a JPQLExecutor query over PageContent; the inherited buildEntry turns
 * each record into an entry, and for collections the entries are gathered into an ODataFeed. In
 * resolveEntry, identifier-parsing and feed-building failures become ODataErrorResponse objects,
 * while JPQLExecutionException propagates to the caller. getPageContent is protected, so a
 * subclass can reuse the single-record lookup with ids it parses itself.
 */
package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.storage.PageContent;
import com.telmerex.webservices.odata.builders.PageContentEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves PageContents as entries, as a collection and through the relation with Publication.
 * 
 */
public class PageContentsResolver extends ResolverBase {

    private final Logger log = LoggerFactory.getLogger(PageContentsResolver.class);

    public PageContentsResolver(ODataInputElement oDataInputElement) {
        // Each resolver instance hands the base class its own new PageContentEntryBuilder.
        super(oDataInputElement, new PageContentEntryBuilder());
    }

    /**
     * Build single PageContent using PageId and PublicationId from the URL
     * @return single PageContent
     */
    @Override
    protected ODataBase resolveEntry() throws JPQLExecutionException {
        log.debug("Resolving PageContents entry.");

        // Both identifiers are read as raw strings and parsed inside the try. A missing or
        // non-numeric value makes Integer.parseInt throw NumberFormatException, so PageId=12 with
        // PublicationId=abc returns the identifier error instead of an exception.
        String pageIdValue = oDataInputElement.getIdentifier("PageId");
        String publicationIdValue = oDataInputElement.getIdentifier("PublicationId");

        try {
            int pageId = Integer.parseInt(pageIdValue);
            int publicationId = Integer.parseInt(publicationIdValue);

            // The publication id goes first, then the page id, matching getPageContent's
            // signature.
            PageContent pageContent = getPageContent(publicationId, pageId);

            return buildEntry(pageContent, true);
        } catch (NumberFormatException e) {
            log.debug(String.format("Could not parse pageId=%s and/or publicationId=%s. Returning error message!!!", pageIdValue, publicationIdValue), e);

            return generatePageContentsIdentifierError();
        } catch (FeedBuildingException e) {
            log.debug(String.format("Exception while trying to build feed entry for pageId=%s and publicationId=%s!", pageIdValue, publicationIdValue), e);

            return generateError(e);
        }
    }

    /**
     * Resolves addressing PageContents as a collection, Returns whole collection back
     * @throws FeedBuildingException
     * @throws JPQLExecutionException
     */
    @Override
    protected ODataBase resolveCollection() throws FeedBuildingException, JPQLExecutionException {
        log.debug("Resolving PageContents as a collection. Returning all PageContents from storage.");
        // -1 is the sentinel for which getPageContents adds no publicationId parameter.
        return buildPageContentEntries(getPageContents(-1));
    }

    /**
     * Resolves PageContent relation with Publication.
     * @param previouslyResolvedEntry
     * @return PageContents
     * @throws FeedBuildingException
     * @throws JPQLExecutionException
     */
    @Override
    protected ODataBase resolveRelation(ODataEntry previouslyResolvedEntry) throws FeedBuildingException, JPQLExecutionException {
        log.debug("Resolving PageContents relation to " + previouslyResolvedEntry.getEntryType() + " .");
        if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.PUBLICATIONS) {
            // Only the collection form uses the publication id, and it takes it from the inherited
            // getPublicationId. A single-entry request falls through to resolveEntry, which reads
            // both ids from the URL identifiers and not from previouslyResolvedEntry.
            if (oDataInputElement.isCollection()) {
                return buildPageContentEntries(getPageContents(getPublicationId()));
            } else {
                return resolveEntry();
            }
        } else {
            log.debug("PageContents relation with: " + previouslyResolvedEntry.getEntryType() + " is not supported!!! Returning error message.");
            return generateRelationError(previouslyResolvedEntry);
        }
    }

    /**
     * Creates ODataFeed with all PageContent entries.
     */
    private ODataFeed buildPageContentEntries(List<PageContent> pageContents) throws FeedBuildingException, JPQLExecutionException {
        ODataFeed feed = new ODataFeed(ODataFeed.PAGE_CONTENT_TITLE, getRequestUrl(), getBaseUrl());
        feed.setUpdated(new Date());

        // An empty list yields a feed with no entries. A FeedBuildingException on any one record
        // aborts the whole feed and propagates.
        for (PageContent pageContent : pageContents) {
            feed.addEntry(buildEntry(pageContent, true));
        }

        return feed;
    }

    /**
     * Gets single PageContent from JPQLExecutor using pageId and publicationId.
     * @param publicationId
     * @param pageId
     * @throws JPQLExecutionException
     */
    protected PageContent getPageContent(int publicationId, int pageId) throws JPQLExecutionException {

        log.debug(String.format("Getting pageContent for pageId=%d and publicationId=%d.", pageId, publicationId));

        // The parameters are bound under the names publicationId and pageId, and the single result
        // is cast to PageContent.
        return (PageContent) JPQLExecutor.getExecutor(PageContent.class).addParam("publicationId", publicationId).addParam("pageId", pageId).execute();
    }

    /**
     * Gets list of PageContents from JPQLExecutor.
     * @param publicationId
     * @throws JPQLExecutionException
     */
    private List<PageContent> getPageContents(int publicationId) throws JPQLExecutionException {

        // Any id other than -1, including 0 or negative values, is applied as a publicationId
        // filter.
        if (publicationId != -1) {
            log.debug(String.format("Getting pageContents for publicationId=%d.", publicationId));

            // Both branches pass the request parameter map to executeList.
            return JPQLExecutor.getExecutor(PageContent.class).addParam("publicationId", publicationId).executeList(getRequestParametersMap());
        } else {
            log.debug("Getting all pageContents.");

            return JPQLExecutor.getExecutor(PageContent.class).executeList(getRequestParametersMap());
        }
    }

    private static ODataErrorResponse generatePageContentsIdentifierError() {
        return new ODataErrorResponse("", "Unable to parse identifier, use PageContents(PageId=integer,PublicationId=integer)");
    }

    private static ODataErrorResponse generateError(Exception e) {
        return new ODataErrorResponse("", "Unable to build PageContents entry: " + e.getMessage());
    }
}
