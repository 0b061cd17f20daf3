/*
 * Serves Pages requests by querying stored PageMeta records through JPQLExecutor and rendering
 * them with the PageEntryBuilder handed to ResolverBase. A single entry is keyed by the request's
 * ItemId and PublicationId identifiers, and a collection returns every page. Relations narrow the
 * page list by publication, by structure group, by keyword and taxonomy, or by component and
 * template. Each query is built by adding named parameters and, where needed, a join to
 * RelatedKeyword or LinkInfo before executeList, and buildPageEntries wraps every list into one
 * feed. getPage is protected so that PageResolver can reuse it.
 */
package com.telmerex.webservices.odata.resolver;

import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.RelatedKeyword;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.builders.PageEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.input.resolver.ResolverBase;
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

public class PagesResolver extends ResolverBase {

    private static final Logger LOG = LoggerFactory.getLogger(PagesResolver.class);

    public PagesResolver(ODataInputElement oDataInputElement) {
        super(oDataInputElement, new PageEntryBuilder());
    }

    @Override
    protected ODataBase resolveEntry() throws JPQLExecutionException {
        LOG.debug("Resolving Pages entry.");
        String publicationIdValue = oDataInputElement.getIdentifier("PublicationId");
        String itemIdValue = oDataInputElement.getIdentifier("ItemId");
        // A missing or non-numeric ItemId or PublicationId makes Integer.parseInt throw
        // NumberFormatException, which is answered with the usage error; a failing query is not
        // caught, and its JPQLExecutionException propagates.
        try {
            int itemId = Integer.parseInt(itemIdValue);
            int publicationId = Integer.parseInt(publicationIdValue);
            PageMeta page = getPage(publicationId, itemId);
            return buildEntry(page, true);
        } catch (NumberFormatException e) {
            LOG.debug(String.format("Could not parse itemId=%s and/or publicationId=%s. Returning error message!!!", itemIdValue, publicationIdValue), e);
            return generatePageIdentifierError();
        } catch (FeedBuildingException e) {
            LOG.debug(String.format("Exception while trying to build feed entry for itemId=%s and publicationId=%s!", itemIdValue, publicationIdValue), e);
            return generateError(e);
        }
    }

    @Override
    protected ODataBase resolveCollection() throws FeedBuildingException, JPQLExecutionException {
        LOG.debug("Resolving Pages as a collection. Returning all Pages from storage.");
        // -1 makes getPages(int) skip the publication filter; the request parameters map still
        // applies.
        return buildPageEntries(getPages(-1));
    }

    @Override
    protected ODataBase resolveRelation(ODataEntry previouslyResolvedEntry) throws FeedBuildingException, JPQLExecutionException {
        LOG.debug("Resolve Pages relation to {} .", new Object[]{previouslyResolvedEntry.getEntryType()});


        // Every supported source type follows the same rule: a collection request is answered with
        // a list derived from the previous entry. A non-collection request falls back to
        // resolveEntry, which uses this request's own identifiers rather than the previous
        // entry's.
        if (previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.PUBLICATIONS) {
            if (oDataInputElement.isCollection()) {
                return buildPageEntries(getPages(getPublicationId()));
            }
            return resolveEntry();
        } else if (previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.STRUCTUREGROUPS) {
            if (oDataInputElement.isCollection()) {
                // The structure group's Id and PublicationId are read as strings and converted
                // with the inherited parseIdentifier before the two-argument getPages overload is
                // chosen.
                StructureGroupPropertyWrapper sgProperties = (StructureGroupPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
                String sgIdValue = sgProperties.getId().getValue();
                String publicationIdValue = sgProperties.getPublicationId().getValue();
                int publicationId = parseIdentifier(publicationIdValue);
                int sgId = parseIdentifier(sgIdValue);
                return buildPageEntries(getPages(publicationId, sgId));
            }
            return resolveEntry();
        } else if (previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.KEYWORDS) {
            if (oDataInputElement.isCollection()) {
                KeywordPropertyWrapper properties = (KeywordPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
                int publicationId = parseIdentifier(properties.getPublicationId().getValue());
                int keywordId = parseIdentifier(properties.getId().getValue());
                // All three keyword values go into the query: the publication, the keyword id and
                // its taxonomy id.
                int taxonomyId = parseIdentifier(properties.getTaxonomyId().getValue());
                return buildPageEntries(getRelatedPages(publicationId, keywordId, taxonomyId));
            }
            return resolveEntry();
        } else if (previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.COMPONENTPRESENTATIONS) {
            if (oDataInputElement.isCollection()) {
                ComponentPresentationPropertyWrapper properties = (ComponentPresentationPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
                // This chooses the three-argument getPages overload, whose argument order is
                // publication, component, template; swapping componentId and templateId would bind
                // each to the other's parameter.
                int publicationId   = parseIdentifier(properties.getPublicationId().getValue());
                int componentId     = parseIdentifier(properties.getComponentId().getValue());
                int templateId      = parseIdentifier(properties.getTemplateId().getValue());
                return buildPageEntries(getPages(publicationId, componentId, templateId));
            }
            return resolveEntry();
        }
        LOG.debug("Pages relation with: {} is not supported!!! Returning error message.", new Object[]{previouslyResolvedEntry.getEntryType()});
        return generateRelationError(previouslyResolvedEntry);
    }

    private ODataFeed buildPageEntries(List<PageMeta> pageMetas) throws FeedBuildingException, JPQLExecutionException {
        ODataFeed feed = new ODataFeed(ODataFeed.PAGE_TITLE, getRequestUrl(), getBaseUrl());
        // The updated stamp is the time the feed is built; an empty list produces a feed without
        // entries.
        feed.setUpdated(new Date());
        for (PageMeta pageMeta : pageMetas) {
            feed.addEntry(buildEntry(pageMeta, true));
        }
        return feed;
    }

    protected PageMeta getPage(int publicationId, int pageId) throws JPQLExecutionException {
        LOG.debug("Getting pageMeta for pageId={} and publicationId={}.", new Object[]{pageId, publicationId});
        // The page id is bound to the itemId parameter, and the single result of execute() is cast
        // to PageMeta.
        return (PageMeta) JPQLExecutor.getExecutor(PageMeta.class).addParam("publicationId", publicationId).addParam("itemId", pageId).execute();
    }

    // -1 means no publication filter: all pages are returned
    private List<PageMeta> getPages(int publicationId) throws JPQLExecutionException {
        if (publicationId != -1) {
            LOG.debug("Getting pages for publicationId={}.", new Object[]{publicationId});
            // Both branches forward the request parameters map to executeList; a real publication
            // id of -1 would select the unfiltered branch.
            return JPQLExecutor.getExecutor(PageMeta.class).addParam("publicationId", publicationId).executeList(getRequestParametersMap());
        }
        LOG.debug("Getting all pages.");
        return JPQLExecutor.getExecutor(PageMeta.class).executeList(getRequestParametersMap());
    }

    private List<PageMeta> getPages(int publicationId, int sgId) throws JPQLExecutionException {
        LOG.debug("Getting pages for publicationId={} and structureGroupId={}.", new Object[]{publicationId, sgId});
        // The structure group id is bound as keywordId after joining RelatedKeyword to PageMeta on
        // equal publicationId and itemId.
        return JPQLExecutor.getExecutor(PageMeta.class)
                .addParam("publicationId", publicationId)
                .join(RelatedKeyword.class, new String[]{"publicationId", "itemId"}, new String[]{"publicationId", "itemId"})
                .addParam("keywordId", sgId)
                .executeList(getRequestParametersMap());
    }

    private List<PageMeta> getRelatedPages(int publicationId, int keywordId, int taxonomyId) throws JPQLExecutionException {
        LOG.debug("Getting related pages for publicationId={} and keywordId={}.", new Object[]{publicationId, keywordId});

        // This uses the same join as the structure group query, with taxonomyId bound in addition
        // to keywordId, so the keyword id is filtered together with its taxonomy.
        return JPQLExecutor.getExecutor(PageMeta.class)
                .addParam("publicationId", publicationId)
                .join(RelatedKeyword.class, new String[]{"publicationId", "itemId"}, new String[]{"publicationId", "itemId"})
                .addParam("keywordId", keywordId)
                .addParam("taxonomyId", taxonomyId)
                .executeList(getRequestParametersMap());
    }

    private List<PageMeta> getPages(int publicationId, int componentId, int templateId) throws JPQLExecutionException {
        LOG.debug("Getting pages for publicationId={}, componentId={} and templateId={}.", new Object[]{publicationId, componentId, templateId});
        // The join maps PageMeta's itemId to LinkInfo's pageId and publicationId to publicationId,
        // then binds templateId and componentId as filters on the joined query.
        return JPQLExecutor.getExecutor(PageMeta.class)
                .addParam("publicationId", publicationId)
                .join(LinkInfo.class, new String[]{"itemId", "publicationId"}, new String[]{"pageId", "publicationId"})
                .addParam("templateId", templateId)
                .addParam("componentId", componentId)
                .executeList(getRequestParametersMap());
    }

    private static ODataBase generatePageIdentifierError() {
        return new ODataErrorResponse("", "Unable to parse page identifier, use Pages(ItemId=integer,PublicationId=integer)");
    }

    /**
     * Only a FeedBuildingException is accepted here, unlike generateError in PageContentsResolver,
     * which takes any Exception.
     */
    private static ODataBase generateError(FeedBuildingException e) {
        return new ODataErrorResponse("", "Unable to build page entry: " + e.getMessage());
    }
}
