/*
 * Serves PageContents requests by querying stored PageContent objects through JPQLExecutor and
 * turning them into OData entries or feeds with the PageContentEntryBuilder handed to
 * ResolverBase. A single entry is keyed by the request's PageId and PublicationId identifiers, and
 * a collection returns every stored item. A relation is served only from a Publications entry,
 * either as that publication's list or as the single keyed entry. getPageContent is protected so
 * that PageContentResolver can reuse the same lookup when it follows a page's content.
 */
package com.telmerex.webservices.odata.resolver;

import com.telmerex.storage.PageContent;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.builders.PageContentEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.input.resolver.ResolverBase;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageContentsResolver extends ResolverBase {

    private static final Logger LOG = LoggerFactory.getLogger(PageContentsResolver.class);

    public PageContentsResolver(ODataInputElement oDataInputElement) {
        super(oDataInputElement, new PageContentEntryBuilder());
    }

    @Override
    protected ODataBase resolveEntry() throws JPQLExecutionException {
        LOG.debug("Resolving PageContents entry.");
        String pageIdValue = oDataInputElement.getIdentifier("PageId");
        String publicationIdValue = oDataInputElement.getIdentifier("PublicationId");
        // Integer.parseInt throws NumberFormatException for a missing (null) or non-numeric
        // identifier, so either bad value ends in the usage error below rather than a query; a
        // JPQLExecutionException is not caught here and reaches the caller.
        try {
            int pageId = Integer.parseInt(pageIdValue);
            int publicationId = Integer.parseInt(publicationIdValue);
            PageContent pageContent = getPageContent(publicationId, pageId);
            return buildEntry(pageContent, true);
        } catch (NumberFormatException e) {
            LOG.debug(String.format("Could not parse pageId=%s and/or publicationId=%s. Returning error message!!!", pageIdValue, publicationIdValue), e);
            return generatePageContentsIdentifierError();
        } catch (FeedBuildingException e) {
            LOG.debug(String.format("Exception while trying to build feed entry for pageId=%s and publicationId=%s!", pageIdValue, publicationIdValue), e);
            return generateError(e);
        }
    }

    @Override
    protected ODataBase resolveCollection() throws FeedBuildingException, JPQLExecutionException {
        LOG.debug("Resolving PageContents as a collection. Returning all PageContents from storage.");
        // Passing -1 selects the unfiltered query in getPageContents; any narrowing of the result
        // comes only from the request parameters map.
        return buildPageContentEntries(getPageContents(-1));
    }

    @Override
    protected ODataBase resolveRelation(ODataEntry previouslyResolvedEntry) throws FeedBuildingException, JPQLExecutionException {
        LOG.debug("Resolving PageContents relation to " + previouslyResolvedEntry.getEntryType() + " .");
        if (previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.PUBLICATIONS) {
            // For a collection the publication is taken from getPublicationId(); otherwise the
            // request's own PageId and PublicationId identifiers decide the entry, not the
            // previous entry's values.
            if (oDataInputElement.isCollection()) {
                return buildPageContentEntries(getPageContents(getPublicationId()));
            }
            return resolveEntry();
        }
        LOG.debug("PageContents relation with: " + previouslyResolvedEntry.getEntryType() + " is not supported!!! Returning error message.");
        return generateRelationError(previouslyResolvedEntry);
    }

    private ODataFeed buildPageContentEntries(List<PageContent> pageContents) throws FeedBuildingException, JPQLExecutionException {
        ODataFeed feed = new ODataFeed(ODataFeed.PAGE_CONTENT_TITLE, getRequestUrl(), getBaseUrl());
        // The updated stamp is the time the feed is built, not a value from storage; an empty list
        // yields a feed with no entries.
        feed.setUpdated(new Date());
        for (PageContent pageContent : pageContents) {
            feed.addEntry(buildEntry(pageContent, true));
        }
        return feed;
    }

    protected PageContent getPageContent(int publicationId, int pageId) throws JPQLExecutionException {
        LOG.debug(String.format("Getting pageContent for pageId=%d and publicationId=%d.", pageId, publicationId));
        // The single result of execute() is cast to PageContent, with publicationId and pageId
        // bound as named parameters; this method takes the publication id as its first argument.
        return (PageContent) JPQLExecutor.getExecutor(PageContent.class).addParam("publicationId", publicationId).addParam("pageId", pageId).execute();
    }

    // -1 means no publication filter: all page contents are returned
    private List<PageContent> getPageContents(int publicationId) throws JPQLExecutionException {
        if (publicationId != -1) {
            LOG.debug(String.format("Getting pageContents for publicationId=%d.", publicationId));
            // Both branches pass the request parameters map to executeList, so the request's query
            // options apply to filtered and unfiltered lists alike; a real publication id of -1
            // could not be filtered on, since it selects the unfiltered branch.
            return JPQLExecutor.getExecutor(PageContent.class).addParam("publicationId", publicationId).executeList(getRequestParametersMap());
        }
        LOG.debug("Getting all pageContents.");
        return JPQLExecutor.getExecutor(PageContent.class).executeList(getRequestParametersMap());
    }

    private static ODataErrorResponse generatePageContentsIdentifierError() {
        return new ODataErrorResponse("", "Unable to parse identifier, use PageContents(PageId=integer,PublicationId=integer)");
    }

    private static ODataErrorResponse generateError(Exception e) {
        return new ODataErrorResponse("", "Unable to build PageContents entry: " + e.getMessage());
    }

}
