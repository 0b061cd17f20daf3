/*
 * Serves OData requests for templates: the full collection, the templates of one publication, or a
 * single template keyed by ItemId and PublicationId. Queries go through JPQLExecutor on
 * TemplateMeta, with the request parameter map passed to list queries. The results become entries
 * or an ODataFeed through the TemplateEntryBuilder handed to the base class. The lookup helpers
 * chain addParam calls on the executor before executing. Keyed lookups catch their own failures
 * and return error responses, while collection paths let exceptions propagate.
 */
package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.storage.TemplateMeta;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.builders.TemplateEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;
import com.telmerex.webservices.odata.model.wrappers.PublicationPropertyWrapper;

import java.util.Date;
import java.util.List;

public class TemplatesResolver extends ResolverBase
{

    public TemplatesResolver(ODataInputElement oDataInputElement)
    {
        super(oDataInputElement, new TemplateEntryBuilder());
    }

    @Override
    protected ODataBase resolveRelation(ODataEntry previouslyResolvedEntry) throws FeedBuildingException, JPQLExecutionException
    {
        if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.COMPONENTPRESENTATIONS)
        {
            if (oDataInputElement.isCollection())
            {
                // ComponentPresentations(PublicationId=<publicationId>,ComponentId=<componentId>,TemplateId=<templateId>)/Templates
                return new ODataErrorResponse("", "Relation is not supported, please use '/ComponentPresentations(PublicationId=integer,ComponentId=integer,TemplateId=integer)/Template'");
            }
            else
            {
                // ComponentPresentations(PublicationId=<publicationId>,ComponentId=<componentId>,TemplateId=<templateId>)/Templates(ItemId=<templateId>,PublicationId=<publicationId>)
                return resolveEntry();
            }
        }
        else if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.PUBLICATIONS)
        {
            if (oDataInputElement.isCollection())
            {
                // Publications(PublicationId=<publicationId>)/Templates
                PublicationPropertyWrapper pubProperties = (PublicationPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();

                // The publication id is read from the Id property of the publication entry that
                // was already resolved, and feed entries are built with the flag false.
                return buildTemplateEntries(getTemplates(parseIdentifier(pubProperties.getId().getValue())), false);
            }
            else
            {
                // Publications(PublicationId=<publicationId>)/Templates(ItemId=<templateId>,PublicationId=<publicationId>)
                return resolveEntry();
            }
        }
        else
        {
            return generateRelationError(previouslyResolvedEntry);
        }
    }

    @Override
    protected ODataBase resolveCollection() throws FeedBuildingException, JPQLExecutionException
    {
        return buildTemplateEntries(getTemplates(), false);
    }

    @Override
    protected ODataBase resolveEntry()
    {
        // Both checked exceptions are turned into error responses here. That is why this override
        // declares no throws clause and can be called from resolveRelation without handling them.
        try
        {
            String publicationIdValue = oDataInputElement.getIdentifier("PublicationId");
            String templateIdValue = oDataInputElement.getIdentifier("ItemId");

            // ItemId and PublicationId must both be non-empty; otherwise the parse hint below is
            // returned without running a query.
            if (StringUtils.isNotEmpty(templateIdValue) && StringUtils.isNotEmpty(publicationIdValue))
            {

                int templateId = parseIdentifier(templateIdValue);
                int publicationId = parseIdentifier(publicationIdValue);

                return buildEntry(getTemplate(publicationId, templateId), true);
            }

            return new ODataErrorResponse("", "Unable to parse identifier, use Templates(ItemId=integer,PublicationId=integer)");
        }
        catch (FeedBuildingException e)
        {
            return new ODataErrorResponse("", "Unable to build Template entry: " + e.getMessage());
        }
        catch (JPQLExecutionException e)
        {
            return new ODataErrorResponse("", "Unable to build Template entry: " + e.getMessage());
        }
    }

    /**
     * Every caller passes false for requiresNameSpaces, while single entries from resolveEntry are
     * built with true. An empty list produces an empty feed stamped with the current time.
     */
    private ODataFeed buildTemplateEntries(List<TemplateMeta> templateMetas, boolean requiresNameSpaces) throws FeedBuildingException, JPQLExecutionException
    {
        ODataFeed feed = new ODataFeed(ODataFeed.TEMPLATE_FEED_TITLE, getRequestUrl(), getBaseUrl());
        feed.setUpdated(new Date());

        for (TemplateMeta tm : templateMetas)
        {
            feed.addEntry(buildEntry(tm, requiresNameSpaces));
        }

        return feed;
    }

    private List<TemplateMeta> getTemplates(int publicationId) throws JPQLExecutionException
    {
        return JPQLExecutor.getExecutor(TemplateMeta.class)
                .addParam("publicationId", publicationId).executeList(getRequestParametersMap());
    }

    protected static TemplateMeta getTemplate(int publicationId, int templateId) throws JPQLExecutionException
    {
        // The URL's ItemId identifier maps to the itemId query parameter. The method is protected
        // static, which lets TemplateResolver call it.
        return (TemplateMeta) JPQLExecutor.getExecutor(TemplateMeta.class).addParam("publicationId", publicationId).addParam("itemId", templateId).execute();
    }

    private List<TemplateMeta> getTemplates() throws JPQLExecutionException
    {
        // The query is not filtered beyond what the request parameter map contributes.
        return JPQLExecutor.getExecutor(TemplateMeta.class).executeList(getRequestParametersMap());
    }

}
