/*
 * Serves Template metadata over OData: one entry chosen by ItemId and PublicationId, all
 * templates, or the templates reached through a Publication or ComponentPresentation relation.
 * Each path queries TemplateMeta through a JPQLExecutor filtered by publicationId and, for single
 * entries, itemId. The results are then turned into entries by the TemplateEntryBuilder handed to
 * the base class. Standalone entries are built with namespaces and feed entries without them.
 * TemplateResolver reuses the static getTemplate lookup.
 */
package com.telmerex.webservices.odata.resolver;

import com.telmerex.storage.TemplateMeta;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.builders.TemplateEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.input.resolver.ResolverBase;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;
import com.telmerex.webservices.odata.model.wrappers.PublicationPropertyWrapper;

import java.util.Date;
import java.util.List;

public class TemplatesResolver extends ResolverBase {
    public TemplatesResolver(final ODataInputElement inputElement) {
        super(inputElement, new TemplateEntryBuilder());
    }

    /**
     * From a ComponentPresentation only the single-entry form is accepted. In that case
     * resolveEntry still reads ItemId and PublicationId from this element's own identifiers, not
     * from the related entry.
     */
    @Override
    protected ODataBase resolveRelation(final ODataEntry previouslyResolvedEntry) throws FeedBuildingException, JPQLExecutionException {
        if (previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.COMPONENTPRESENTATIONS) {
            if (oDataInputElement.isCollection()) {
                return new ODataErrorResponse("", "Relation is not supported, please use '/ComponentPresentations(PublicationId=integer,ComponentId=integer,TemplateId=integer)/Template'");
            } else {
                return resolveEntry();
            }
        } else if (previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.PUBLICATIONS){
            if (oDataInputElement.isCollection()) {
                PublicationPropertyWrapper pubProperties = (PublicationPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
                // The publication id is taken from the Id property of the already resolved
                // Publication entry, so the URL needs no PublicationId identifier here.
                return buildTemplateEntries(getTemplates(parseIdentifier(pubProperties.getId().getValue())), false);
            } else {
                return resolveEntry();
            }
        } else {
            return generateRelationError(previouslyResolvedEntry);
        }
    }

    @Override
    protected ODataBase resolveCollection() throws FeedBuildingException, JPQLExecutionException {
        return buildTemplateEntries(getTemplates(), false);
    }

    /**
     * Both identifiers must be non-empty, or the parse error response is returned. Query and build
     * failures are turned into error responses here, whereas resolveCollection and resolveRelation
     * declare these exceptions and let them propagate.
     */
    @Override
    protected ODataBase resolveEntry() {
        try {
            String pubIdIdentifier = oDataInputElement.getIdentifier("PublicationId");
            String templateIdIdentifier = oDataInputElement.getIdentifier("ItemId");
            if (StringUtils.isNotEmpty(new String[]{templateIdIdentifier}) && StringUtils.isNotEmpty(new String[]{pubIdIdentifier})) {
                int templateId = parseIdentifier(templateIdIdentifier);
                int publicationId = parseIdentifier(pubIdIdentifier);
                return buildEntry(getTemplate(publicationId, templateId), true);
            }
            return new ODataErrorResponse("", "Unable to parse identifier, use Templates(ItemId=integer,PublicationId=integer)");
        } catch (FeedBuildingException e) {
            return new ODataErrorResponse("", "Unable to build Template entry: " + e.getMessage());
        } catch (JPQLExecutionException e) {
            return new ODataErrorResponse("", "Unable to build Template entry: " + e.getMessage());
        }
    }

    /**
     * Every current caller passes false because the entries sit inside a feed. The updated stamp
     * records when the feed was built, not when the data last changed.
     */
    private ODataFeed buildTemplateEntries(final List<TemplateMeta> templateMetas, boolean requiresNameSpaces)
            throws FeedBuildingException, JPQLExecutionException {
        ODataFeed result = new ODataFeed(ODataFeed.TEMPLATE_FEED_TITLE, getRequestUrl(), getBaseUrl());
        result.setUpdated(new Date());
        for (TemplateMeta tm : templateMetas) {
            ODataEntry entry = buildEntry(tm, requiresNameSpaces);
            result.addEntry(entry);
        }
        return result;
    }

    /**
     * The fixed publicationId parameter is combined with the request's own parameters when
     * executeList runs.
     */
    private List<TemplateMeta> getTemplates(int publicationId) throws JPQLExecutionException {
        return JPQLExecutor.getExecutor(TemplateMeta.class)
                .addParam("publicationId", publicationId)
                .executeList(getRequestParametersMap());
    }

    /**
     * This is static so that TemplateResolver can call it directly. It matches on both
     * publicationId and itemId and casts the single result of execute to TemplateMeta.
     */
    protected static TemplateMeta getTemplate(int publicationId, int templateId) throws JPQLExecutionException {
        return (TemplateMeta) JPQLExecutor.getExecutor(TemplateMeta.class)
                .addParam("publicationId", publicationId)
                .addParam("itemId", templateId)
                .execute();
    }

    /**
     * No fixed parameter is added, so only the request parameters narrow the list.
     */
    private List<TemplateMeta> getTemplates() throws JPQLExecutionException {
        return JPQLExecutor.getExecutor(TemplateMeta.class).executeList(getRequestParametersMap());
    }
}
