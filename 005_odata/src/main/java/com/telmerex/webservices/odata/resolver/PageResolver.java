/*
 * Resolves the singular Page segment, which only works as a relation: plain entry and collection
 * requests return error responses that point the client to Pages. When following a relation, it
 * reads the page and publication ids from the previous entry's property wrapper, looks the
 * PageMeta up through the inherited getPage and builds one entry. Only PageContents and
 * CustomMetas entries are accepted as sources; every other type gets the relation error.
 */
package com.telmerex.webservices.odata.resolver;

import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.wrappers.CustomMetaPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.PageContentPropertyWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageResolver extends PagesResolver {

    private static final Logger LOG = LoggerFactory.getLogger(PageResolver.class);

    public PageResolver(ODataInputElement oDataInputElement) {
        super(oDataInputElement);
    }

    @Override
    protected ODataBase resolveEntry() {
        LOG.debug("Trying to resolve Page as an entry. This is not allowed. Returning error message!!!");
        return generateEntryError();
    }

    @Override
    protected ODataBase resolveCollection() throws FeedBuildingException {
        LOG.debug("Trying to resolve Page as a collection. This is not allowed. Returning error message!!!");
        return generateCollectionError();
    }

    @Override
    protected ODataBase resolveRelation(ODataEntry previouslyResolvedEntry) throws FeedBuildingException, JPQLExecutionException {
        // SLF4J fills each {} placeholder from the Object array, in order.
        LOG.debug("Resolve Page relation to {} .", new Object[]{previouslyResolvedEntry.getEntryType()});
        // Each branch casts the property wrapper to the type matching the checked entry type, so
        // the type check must come before the cast.
        if (previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.PAGECONTENTS) {
            PageContentPropertyWrapper pcProperties = (PageContentPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
            int pageId = parseIdentifier(pcProperties.getPageId().getValue());
            int publicationId = parseIdentifier(pcProperties.getPublicationId().getValue());
            LOG.debug("Resolved Page: {} in Publication: {}.", new Object[]{pageId, publicationId});
            return buildEntry(getPage(publicationId, pageId), true);
        } else if (previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.CUSTOMMETAS) {
            CustomMetaPropertyWrapper cmPropertyWrapper = (CustomMetaPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
            // A custom meta identifies the page by its ItemId, whereas page content carries a
            // PageId; both are passed to getPage with the publication id first, e.g. getPage(5,
            // 42).
            int cmPageId = parseIdentifier(cmPropertyWrapper.getItemId().getValue());
            int cmPublicationId = parseIdentifier(cmPropertyWrapper.getPublicationId().getValue());
            LOG.debug("Resolved Page: {} in Publication: {} for CustomMeta: {}.", new Object[]{cmPageId, cmPublicationId, previouslyResolvedEntry.getId()});
            return buildEntry(getPage(cmPublicationId, cmPageId), true);
        }
        return generateRelationError(previouslyResolvedEntry);
    }

    private static ODataErrorResponse generateEntryError() {
        // Both messages name the Pages segment as the supported alternative.
        return new ODataErrorResponse("", "Resolve entry on Page is not supported, use \'Pages(ItemId=integer,PublicationId=integer)\'");
    }

    private static ODataErrorResponse generateCollectionError() {
        return new ODataErrorResponse("", "Page is not a valid Collection, use \'/Pages\'");
    }

}
