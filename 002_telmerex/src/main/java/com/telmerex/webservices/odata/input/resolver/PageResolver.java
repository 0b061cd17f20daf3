package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.wrappers.CustomMetaPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.PageContentPropertyWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides functionality for fetching Pages through relations to other entities but not directly.
 * 
 */
public class PageResolver extends PagesResolver {

    /**
     * This logger is separate from the superclass's private one, so messages here are logged under
     * this class's name.
     */
    private final Logger log = LoggerFactory.getLogger(PageResolver.class);

    public PageResolver(ODataInputElement oDataInputElement) {
        super(oDataInputElement);
    }

    /**
     * This method handles the case when an entry is resolved
     * @return error when resolving Page directly
     */
    @Override
    protected ODataBase resolveEntry() {
        log.debug("Trying to resolve Page as an entry. This is not allowed. Returning error message!!!");
        return generateEntryError();
    }

    /**
     * This method handles the case when a collection is resolved
     * @return error when resolving Page as a collection
     */
    @Override
    protected ODataBase resolveCollection() throws FeedBuildingException {
        log.debug("Trying to resolve Page as a collection. This is not allowed. Returning error message!!!");
        return generateCollectionError();
    }

    /**
     * Resolve Page through its relations with PageContent and CustomMeta.
     * @param previouslyResolvedEntry Entry to which relation should be always defined, as page exists always in the context of the other entities
     * @return page entry in case of supported relations; error in case of invalid relation
     * @throws FeedBuildingException
     * @throws JPQLExecutionException
     */
    @Override
    protected ODataBase resolveRelation(ODataEntry previouslyResolvedEntry) throws FeedBuildingException, JPQLExecutionException {
        log.debug("Resolve Page relation to {} .", previouslyResolvedEntry.getEntryType());
        // Only PageContent and CustomMeta lead to a single Page. Each cast below relies on the
        // entry type checked just before it.
        if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.PAGECONTENTS) {
            PageContentPropertyWrapper pcProperties = (PageContentPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
            // A PageContent's pageId is the Page's itemId.
            int pageId = parseIdentifier(pcProperties.getPageId().getValue());
            int publicationId = parseIdentifier(pcProperties.getPublicationId().getValue());
            log.debug("Resolved Page: {} in Publication: {}.", pageId, publicationId);
            // getPage takes the publication id first, then the page id.
            return buildEntry(getPage(publicationId, pageId), true);
        } else if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.CUSTOMMETAS) {
            CustomMetaPropertyWrapper cmPropertyWrapper = (CustomMetaPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
            // The CustomMeta's itemId and publicationId are used directly as the Page key.
            int cmPageId = parseIdentifier(cmPropertyWrapper.getItemId().getValue());
            int cmPublicationId = parseIdentifier(cmPropertyWrapper.getPublicationId().getValue());
            log.debug("Resolved Page: {} in Publication: {} for CustomMeta: {}.", cmPageId, cmPublicationId, previouslyResolvedEntry.getId());
            return buildEntry(getPage(cmPublicationId, cmPageId), true);
        } else {
            // Any other previous entry gives an error response instead of an exception.
            return generateRelationError(previouslyResolvedEntry);
        }
    }

    private static ODataErrorResponse generateEntryError() {
        return new ODataErrorResponse("", "Resolve entry on Page is not supported, use 'Pages(ItemId=integer,PublicationId=integer)'");
    }

    private static ODataErrorResponse generateCollectionError() {
        return new ODataErrorResponse("", "Page is not a valid Collection, use '/Pages'");
    }
}
