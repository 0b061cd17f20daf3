/*
 * Answers OData requests for component presentations by turning the parsed request element into
 * JPQL lookups and wrapping the results in feeds or single entries. ResolverBase receives the
 * entry builder from the constructor and calls back into resolveRelation, resolveCollection or
 * resolveEntry. Relation requests in collection form read publication and item ids from the parent
 * entry's property wrapper and filter the query by them. Single-entry requests ignore the parent
 * and read PublicationId, ComponentId and TemplateId from the request. Feed methods let
 * FeedBuildingException and JPQLExecutionException propagate, while resolveEntry turns them into
 * ODataErrorResponse bodies.
 */
package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.LinkInfo;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.builders.ComponentPresentationEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;
import com.telmerex.webservices.odata.model.wrappers.ComponentPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.PagePropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.PublicationPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.TemplatePropertyWrapper;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves ComponentPresentations relations.<br/>
 * Resolvable parent relations:<br/>
 * <ul>
 * <li>{@link ODataInputElementType#TEMPLATES}
 * <li>{@link ODataInputElementType#COMPONENTS}
 * <li>{@link ODataInputElementType#PUBLICATIONS}
 * <li>{@link ODataInputElementType#PAGES}
 * </ul>
 * 
 */
public class ComponentPresentationsResolver extends ResolverBase
{
    /**
     * Shared by all instances and used only to keep the exception when identifier parsing fails in
     * resolveEntry, at debug level.
     */
    private final static Logger LOG = LoggerFactory.getLogger(ComponentPresentationsResolver.class);

    /**
     * Constructor
     * 
     * @param oDataInputElement
     */
    public ComponentPresentationsResolver(ODataInputElement oDataInputElement)
    {
        // Passes the request element and a ComponentPresentationEntryBuilder to the base class;
        // the element is then read below through the inherited oDataInputElement.
        super(oDataInputElement, new ComponentPresentationEntryBuilder());
    }

    /**
     * Dispatches on the parent entry's type. Each supported parent yields a filtered feed when the
     * request names a collection. Otherwise it falls back to resolveEntry, which takes its ids
     * from the request rather than from the parent. Any other parent type ends in
     * generateRelationError.
     */
    @Override
    protected ODataBase resolveRelation(ODataEntry previouslyResolvedEntry) throws FeedBuildingException,
                                                                           JPQLExecutionException
    {
        // Resolving relation after components
        if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.COMPONENTS)
        {
            // Collection form, such as the presentations of one component: the feed is filtered by
            // that component's publication id and item id.
            if (oDataInputElement.isCollection())
            {
                // The cast relies on a COMPONENTS entry carrying a ComponentPropertyWrapper; any
                // other wrapper type would throw ClassCastException here.
                ComponentPropertyWrapper componentsProperties = ((ComponentPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper());
                // The component's item id becomes the componentId filter. false builds the feed
                // entries without namespaces, unlike the single entry in resolveEntry.
                return buildComponentPresentationEntries(getComponentPresentations(parseIdentifier(componentsProperties.getPublicationId().getValue()),
                                                                                   parseIdentifier(componentsProperties.getItemId().getValue())),
                                                         false);
            }
            return resolveEntry(); // Single Component Presentation entry
        }

        // Resolving relation after templates
        if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.TEMPLATES)
        {
            if (oDataInputElement.isCollection())
            {
                TemplatePropertyWrapper templateProperties = ((TemplatePropertyWrapper) previouslyResolvedEntry.getPropertyWrapper());
                // The template's item id becomes the templateId filter, narrowed to the template's
                // own publication.
                return buildComponentPresentationEntries(getComponentPresentationsByTemplate(parseIdentifier(templateProperties.getPublicationId().getValue()),
                                                                                             parseIdentifier(templateProperties.getItemId().getValue())),
                                                         false);
            }
            return resolveEntry(); // Single Component Presentation entry
        }

        // Resolving relation after pages
        if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.PAGES)
        {
            if (oDataInputElement.isCollection())
            {
                PagePropertyWrapper pageProperties = ((PagePropertyWrapper) previouslyResolvedEntry.getPropertyWrapper());
                // Page ids go to getComponentPresentationsByPage, the only query here that joins
                // LinkInfo.
                return buildComponentPresentationEntries(getComponentPresentationsByPage(parseIdentifier(pageProperties.getPublicationId().getValue()),
                                                                                         parseIdentifier(pageProperties.getItemId().getValue())),
                                                         false);
            }
            return resolveEntry(); // Single Component Presentation entry
        }

        // Resolving relation after publications
        if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.PUBLICATIONS)
        {
            if (oDataInputElement.isCollection())
            {
                PublicationPropertyWrapper pubProperties = ((PublicationPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper());
                // Publication entries expose their own id through getId rather than
                // getPublicationId, so this query is filtered by publication alone.
                return buildComponentPresentationEntries(getComponentPresentations(parseIdentifier(pubProperties.getId().getValue())), false);
            }
            return resolveEntry(); // Single Component Presentation entry
        }
        // Reached for any parent type not matched above, for example schemas or keywords.
        return generateRelationError(previouslyResolvedEntry);
    }

    @Override
    protected ODataBase resolveCollection() throws FeedBuildingException, JPQLExecutionException
    {
        // No id filters are added; only the request parameter map is handed to the executor.
        return buildComponentPresentationEntries(getComponentPresentations(), false); // ComponentPresentation collection
    }

    /**
     * Needs all three identifiers. Example: PublicationId=3, ComponentId=42, TemplateId=7 parses
     * to those ints and looks up one presentation. If an identifier is empty, the usage message at
     * the end is returned. If it is non-numeric, such as "abc", Integer.parseInt throws
     * NumberFormatException, which is caught below.
     */
    @Override
    protected ODataBase resolveEntry()
    {
        String publicationIdValue = oDataInputElement.getIdentifier("PublicationId");
        String componentIdValue = oDataInputElement.getIdentifier("ComponentId");
        String templateIdValue = oDataInputElement.getIdentifier("TemplateId");
        if (StringUtils.isNotEmpty(componentIdValue) && StringUtils.isNotEmpty(publicationIdValue) && StringUtils.isNotEmpty(templateIdValue))
        {
            try
            {
                int componentId = Integer.parseInt(componentIdValue);
                int publicationId = Integer.parseInt(publicationIdValue);
                int templateId = Integer.parseInt(templateIdValue);
                ComponentPresentation cp = getComponentPresentation(publicationId, componentId, templateId);
                // A null lookup result leads on to the "not found" response after the try block.
                if (cp != null)
                {
                    // A single entry is built with namespaces (true), while feed entries use
                    // false.
                    return buildEntry(cp, true);
                }
                else
                {
                    new ODataErrorResponse("", "Unable to build ComponentPresentation entry: ");
                }
            }
            catch (NumberFormatException e)
            {
                // Only the debug log keeps the exception; the response carries just the usage
                // hint.
                LOG.debug("Unable to parse identifier, use ComponentPresentations(PublicationId=integer,ComponentId=integer,TemplateId=integer)", e);
                return new ODataErrorResponse("", "Unable to parse identifier, use ComponentPresentations(PublicationId=integer,ComponentId=integer,TemplateId=integer)");
            }
            catch (FeedBuildingException e)
            {
                // The builder's message is appended to a fixed prefix so the caller sees the
                // cause.
                return new ODataErrorResponse("", "Unable to build ComponentPresentation entry: " + e.getMessage());
            }
            catch (JPQLExecutionException e)
            {
                return new ODataErrorResponse("", "Unable to build ComponentPresentation entry: " + e.getMessage());
            }
            // Reached only when the lookup returned null.
            return new ODataErrorResponse("", "ComponentPresentation entry not found.");
        }
        // Reached when StringUtils.isNotEmpty rejects any of the three identifier values, for
        // example a request giving only PublicationId and ComponentId.
        return new ODataErrorResponse("", "Unable to parse identifier, use ComponentPresentations(PublicationId=integer,ComponentId=integer,TemplateId=integer)");
    }

    /**
     * Creates one feed, stamps it with the current time and appends one entry per presentation in
     * list order. An empty list gives a feed with no entries. Any failing buildEntry aborts the
     * whole feed with its exception.
     */
    private ODataFeed buildComponentPresentationEntries(List<ComponentPresentation> componentPresentations, boolean requiresNameSpaces)
                                                                                                                                        throws FeedBuildingException,
                                                                                                                                        JPQLExecutionException
    {
        ODataFeed feed = new ODataFeed(ODataFeed.COMPONENT_PRESENTATION_FEED_TITLE, getRequestUrl(), getBaseUrl());
        feed.setUpdated(new Date());
        for (ComponentPresentation cp : componentPresentations)
        {
            feed.addEntry(buildEntry(cp, requiresNameSpaces));
        }
        return feed;
    }

    /**
     * Filtered by publication only; serves the publication relation.
     */
    private List<ComponentPresentation> getComponentPresentations(int publicationId) throws JPQLExecutionException
    {
        return JPQLExecutor.getExecutor(ComponentPresentation.class)
                           .addParam("publicationId", publicationId)
                           .executeList(getRequestParametersMap());
    }

    /**
     * Filtered by publication and component; serves the component relation.
     */
    private List<ComponentPresentation> getComponentPresentations(int publicationId, int componentId) throws JPQLExecutionException
    {

        return JPQLExecutor.getExecutor(ComponentPresentation.class)
                           .addParam("publicationId", publicationId)
                           .addParam("componentId", componentId)
                           .executeList(getRequestParametersMap());
    }

    /**
     * Filtered by publication and template; serves the template relation.
     */
    private List<ComponentPresentation> getComponentPresentationsByTemplate(int publicationId, int templateId) throws JPQLExecutionException
    {

        return JPQLExecutor.getExecutor(ComponentPresentation.class)
                           .addParam("publicationId", publicationId)
                           .addParam("templateId", templateId)
                           .executeList(getRequestParametersMap());
    }

    private List<ComponentPresentation> getComponentPresentations()
                                                                   throws JPQLExecutionException
    {
        return JPQLExecutor.getExecutor(ComponentPresentation.class).executeList(getRequestParametersMap());
    }

    /**
     * Static single-row lookup. The result of execute() is cast to ComponentPresentation, and
     * unlike the list queries it receives no request parameter map.
     */
    private static ComponentPresentation getComponentPresentation(int publicationId,
                                                                  int componentId,
                                                                  int templateId) throws JPQLExecutionException
    {
        return (ComponentPresentation) JPQLExecutor.getExecutor(ComponentPresentation.class)
                .addParam("publicationId", publicationId)
                .addParam("componentId", componentId)
                .addParam("templateId", templateId)
                .execute();
    }

    /**
     * Builds the executor in steps: publication filter, then the LinkInfo join, then the page
     * filter.
     */
    private List<ComponentPresentation> getComponentPresentationsByPage(int publicationId, int pageId) throws JPQLExecutionException
    {
        JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(ComponentPresentation.class);
        jpqlExecutor.addParam("publicationId", publicationId);
        // Matches LinkInfo rows on the same three key columns. The two arrays list identical names
        // in the same order, so each column is paired with its namesake.
        jpqlExecutor.join(LinkInfo.class,
                          new String[]
                          {
                           "publicationId",
                           "componentId",
                           "templateId"
                          },
                          new String[]
                          {
                           "publicationId",
                           "componentId",
                           "templateId"
                          });
        jpqlExecutor.addParam("pageId", pageId);
        return jpqlExecutor.executeList(getRequestParametersMap());
    }
}
