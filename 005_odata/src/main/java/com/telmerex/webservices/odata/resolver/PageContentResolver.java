/*
 * Resolves the PageContent segment, which is only reachable as a relation of a Pages entry: direct
 * entry and collection requests get error responses instead of data. The relation path takes the
 * page's item and publication ids from the previous entry's property wrapper and converts them
 * with the inherited parseIdentifier. It then loads the content through getPageContent from
 * PageContentsResolver and builds one entry from it.
 */
package com.telmerex.webservices.odata.resolver;

import com.telmerex.storage.PageContent;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.wrappers.PagePropertyWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageContentResolver extends PageContentsResolver {

    private static final Logger LOG = LoggerFactory.getLogger(PageContentResolver.class);

    public PageContentResolver(ODataInputElement oDataInputElement) {
        super(oDataInputElement);
    }

    @Override
    protected ODataBase resolveEntry() {
        LOG.debug("Trying to resolve PageContent as an entry. This is not allowed. Returning error message!!!");
        return generateEntryError();
    }

    @Override
    protected ODataBase resolveCollection() {
        LOG.debug("Trying to resolve PageContent as a collection. This is not allowed. Returning error message!!!");
        return generateCollectionError();
    }

    @Override
    protected ODataBase resolveRelation(ODataEntry previouslyResolvedEntry) throws FeedBuildingException, JPQLExecutionException {
        LOG.debug("Resolve PageContent relation to " + previouslyResolvedEntry.getEntryType() + ".");
        // The cast below depends on this check: only an entry of type PAGES is taken to carry a
        // PagePropertyWrapper, and any other type falls through to the relation error.
        if (previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.PAGES) {
            PagePropertyWrapper pageProperties = (PagePropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
            String pageIdValue = pageProperties.getItemId().getValue();
            String publicationIdValue = pageProperties.getPublicationId().getValue();
            int pageId = parseIdentifier(pageIdValue);
            int publicationId = parseIdentifier(publicationIdValue);
            // getPageContent takes the publication id first, so for page 42 in publication 5 the
            // call is getPageContent(5, 42).
            PageContent pageContent = getPageContent(publicationId, pageId);
            return buildEntry(pageContent, true);
        }
        return generateRelationError(previouslyResolvedEntry);
    }

    private static ODataErrorResponse generateCollectionError() {
        // Both error responses pass an empty first argument and put the usage hint in the message.
        return new ODataErrorResponse("", "PageContent does not support responses as a collection.");
    }

    private static ODataErrorResponse generateEntryError() {
        return new ODataErrorResponse("", "Resolve entry on PageContent is not supported, use 'PageContents(PageId=integer,PublicationId=integer)'");
    }
}
