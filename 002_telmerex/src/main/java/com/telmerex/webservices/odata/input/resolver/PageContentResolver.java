package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.storage.PageContent;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.wrappers.PagePropertyWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single PageContent resolver that is called when only one PageContent is requested. Returns error for each request type but relation.
 * 
 */
public class PageContentResolver extends PageContentsResolver {

    /**
     * This logger is separate from the superclass's private one, so messages here are logged under
     * this class's name.
     */
    private final Logger log = LoggerFactory.getLogger(PageContentResolver.class);

    public PageContentResolver(ODataInputElement oDataInputElement) {
        super(oDataInputElement);
    }

    /**
     * Can't have single PageContent be resolved directly as an entry.
     * @return error
     */
    @Override
    protected ODataBase resolveEntry() {
        log.debug("Trying to resolve PageContent as an entry. This is not allowed. Returning error message!!!");
        return generateEntryError();
    }

    /**
     * Can't have single PageContent be resolved as a collection.
     * @return error
     */
    @Override
    protected ODataBase resolveCollection() {
        log.debug("Trying to resolve PageContent as a collection. This is not allowed. Returning error message!!!");
        return generateCollectionError();
    }

    /**
     * Resolves PageContent relation with Page. Gets PageId and PublicationId for call to get PageContent.
     * @param previouslyResolvedEntry
     * @return PageContent
     * @throws FeedBuildingException
     * @throws JPQLExecutionException
     */
    @Override
    protected ODataBase resolveRelation(ODataEntry previouslyResolvedEntry) throws FeedBuildingException, JPQLExecutionException {
        log.debug("Resolve PageContent relation to " + previouslyResolvedEntry.getEntryType() + ".");
        // Only a Page leads to a single PageContent. The cast below holds because the entry type
        // is checked first.
        if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.PAGES) {
            PagePropertyWrapper pageProperties = (PagePropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();

            // The Page's ItemId is used as the PageContent's pageId key.
            String pageIdValue = pageProperties.getItemId().getValue();
            String publicationIdValue = pageProperties.getPublicationId().getValue();

            int pageId = parseIdentifier(pageIdValue);
            int publicationId = parseIdentifier(publicationIdValue);

            // The inherited lookup takes the publication id first, then the page id. Swapping them
            // would query a different pair.
            PageContent pageContent = getPageContent(publicationId, pageId);

            // The result is wrapped as an entry, not a feed, since a Page has at most one
            // PageContent here.
            return buildEntry(pageContent, true);
        } else {
            return generateRelationError(previouslyResolvedEntry);
        }
    }

    private static ODataErrorResponse generateCollectionError() {
        return new ODataErrorResponse("", "PageContent does not support responses as a collection.");
    }

    private static ODataErrorResponse generateEntryError() {
        // The message points callers to the plural PageContents form, which does resolve entries
        // by key.
        return new ODataErrorResponse("", "Resolve entry on PageContent is not supported, use 'PageContents(PageId=integer,PublicationId=integer)'");
    }
}
