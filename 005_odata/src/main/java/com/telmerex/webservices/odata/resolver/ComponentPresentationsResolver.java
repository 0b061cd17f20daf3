/*
 * Answers OData requests for component presentations through three overrides of ResolverBase:
 * resolveCollection lists every presentation, resolveEntry looks one up by its three keys, and
 * resolveRelation lists those tied to a previously resolved Components, Templates, Pages or
 * Publications entry. Each list path builds a JPQLExecutor query on ComponentPresentation with
 * filters taken from the related entry. It passes the request parameters map to executeList and
 * wraps the rows into a feed through buildComponentPresentationEntries. The single-entry path
 * parses PublicationId, ComponentId and TemplateId from the input element and fetches one row with
 * execute. It turns every failure into an ODataErrorResponse instead of throwing.
 */
package com.telmerex.webservices.odata.resolver;

import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.LinkInfo;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.builders.ComponentPresentationEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.input.resolver.ResolverBase;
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
 * Holds no state of its own; the inherited oDataInputElement supplies both the request identifiers
 * and the collection flag that each relation branch checks.
 */
public class ComponentPresentationsResolver
        extends ResolverBase {
    private static final Logger LOG = LoggerFactory.getLogger(ComponentPresentationsResolver.class);

    public ComponentPresentationsResolver(final ODataInputElement oDataInputElement) {
        super(oDataInputElement, new ComponentPresentationEntryBuilder());
    }

    @Override
    protected ODataBase resolveRelation(final ODataEntry previouslyResolvedEntry)
            throws FeedBuildingException, JPQLExecutionException {
        // The branch is chosen by the related entry's type, and within it the property wrapper is
        // cast to the matching wrapper class, so a wrapper of another class would raise
        // ClassCastException.
        if (previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.COMPONENTS) {
            // Collection requests list the presentations linked to the related item; otherwise
            // resolveEntry runs, which reads its keys from the request rather than from the
            // related entry.
            if (oDataInputElement.isCollection()) {
                ComponentPropertyWrapper componentsProperties
                        = (ComponentPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
                // The component's ItemId is used as the componentId filter, e.g. component 120 in
                // publication 3 lists that component's presentations across all its templates.
                return buildComponentPresentationEntries(getComponentPresentations(
                        parseIdentifier(componentsProperties.getPublicationId().getValue()),
                        parseIdentifier(componentsProperties.getItemId().getValue())), false);
            } else {
                return resolveEntry();
            }
        } else if (previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.TEMPLATES) {
            if (oDataInputElement.isCollection()) {
                TemplatePropertyWrapper templateProperties
                        = (TemplatePropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
                // Here the template's ItemId becomes the templateId filter, so the feed holds
                // every presentation in the publication that uses this template.
                return buildComponentPresentationEntries(getComponentPresentationsByTemplate(
                        parseIdentifier(templateProperties.getPublicationId().getValue()),
                        parseIdentifier(templateProperties.getItemId().getValue())), false);
            } else {
                return resolveEntry();
            }
        } else if (previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.PAGES) {
            if (oDataInputElement.isCollection()) {
                PagePropertyWrapper pageProperties
                        = (PagePropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
                // The page's ItemId becomes pageId, which is applied through the LinkInfo join in
                // getComponentPresentationsByPage.
                return buildComponentPresentationEntries(getComponentPresentationsByPage(
                        parseIdentifier(pageProperties.getPublicationId().getValue()),
                        parseIdentifier(pageProperties.getItemId().getValue())), false);
            } else {
                return resolveEntry();
            }
        } else if (previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.PUBLICATIONS) {
            if (oDataInputElement.isCollection()) {
                PublicationPropertyWrapper pubProperties
                        = (PublicationPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
                // A publication wrapper exposes Id rather than ItemId, and only the publication
                // filter is applied.
                return buildComponentPresentationEntries(getComponentPresentations(
                        parseIdentifier(pubProperties.getId().getValue())), false);
            } else {
                return resolveEntry();
            }
        } else {
            // Any other entry type gets the base class's relation error.
            return generateRelationError(previouslyResolvedEntry);
        }
    }

    @Override
    protected ODataBase resolveCollection()
            throws FeedBuildingException, JPQLExecutionException {
        // No key filters are added, so only the request parameters map shapes this query.
        return buildComponentPresentationEntries(getComponentPresentations(), false);
    }

    @Override
    protected ODataBase resolveEntry() {
        // Assigned only once all three identifiers parse; a null result means no row matched.
        ComponentPresentation cp;
        // Grab the identifiers from the input element.
        String publicationIdValue = oDataInputElement.getIdentifier("PublicationId");
        String componentIdValue = oDataInputElement.getIdentifier("ComponentId");
        String templateIdValue = oDataInputElement.getIdentifier("TemplateId");

        // A missing or empty identifier is rejected before any parsing, with the same usage text
        // as a parse failure.
        if (!StringUtils.isNotEmpty(componentIdValue)
                || !StringUtils.isNotEmpty(publicationIdValue)
                || !StringUtils.isNotEmpty(templateIdValue)) {
            return new ODataErrorResponse("",
                    "Unable to parse identifier, use ComponentPresentations" + "(PublicationId=integer,"
                            + "ComponentId=integer,TemplateId=integer)");
        }

        // A value that is not an integer, e.g. TemplateId=abc, gets the usage message.
        try {
            // Example: ComponentPresentations(PublicationId=3,ComponentId=120,TemplateId=45)
            // parses to 120, 3 and 45, which are then passed in publication, component, template
            // order.
            int componentId = Integer.parseInt(componentIdValue);
            int publicationId = Integer.parseInt(publicationIdValue);
            int templateId = Integer.parseInt(templateIdValue);

			  cp = getComponentPresentation(publicationId, componentId, templateId);

            if (cp != null) {
                // Single entries are built with requiresNameSpaces set to true, whereas feed
                // entries use false.
                return buildEntry(cp, true);
            } else {
                new ODataErrorResponse("", "Unable to build ComponentPresentation entry: ");
            }
        } catch (NumberFormatException e) {
            // Failed to parse primary key
            LOG.debug("Unable to parse identifier, use ComponentPresentations"
                    + "(PublicationId=integer,ComponentId=integer,TemplateId=integer)", e);
            return new ODataErrorResponse("", "Unable to parse identifier, use ComponentPresentations"
                    + "(PublicationId=integer,ComponentId=integer,TemplateId=integer)");
        } catch (FeedBuildingException e) {
            // Build and query failures share this message prefix, followed by the exception's own
            // message.
            return new ODataErrorResponse("", "Unable to build ComponentPresentation entry: " + e.getMessage());
        } catch (JPQLExecutionException e) {
            return new ODataErrorResponse("", "Unable to build ComponentPresentation entry: " + e.getMessage());
        }
        // Reached when no presentation matches.
        return new ODataErrorResponse("", "ComponentPresentation entry not found.");
    }

    private ODataFeed buildComponentPresentationEntries(final List<ComponentPresentation> componentPresentations,
            final boolean requiresNameSpaces) throws FeedBuildingException, JPQLExecutionException {
        // The feed's URLs come from the current request, and its updated time is set to now rather
        // than taken from the rows.
        final ODataFeed feed
                = new ODataFeed(ODataFeed.COMPONENT_PRESENTATION_FEED_TITLE,
                        getRequestUrl(),
                        getBaseUrl());
                feed.setUpdated(new Date());
        // An empty list still yields a valid feed with no entries.
        for (ComponentPresentation cp : componentPresentations) {
            feed.addEntry(buildEntry(cp, requiresNameSpaces));
        }
        return feed;
    }

    /**
     * Returns the ComponentPresentations of the given publication.
     *
     * @param publicationId int
     * @return List
     */
    private List<ComponentPresentation> getComponentPresentations(final int publicationId)
            throws JPQLExecutionException {
        return JPQLExecutor.getExecutor(ComponentPresentation.class)
                .addParam("publicationId", publicationId)
                .executeList(getRequestParametersMap());
    }

    /**
     * Serves navigation from a Component, with componentId applied alongside publicationId.
     */
    private List<ComponentPresentation> getComponentPresentations(final int publicationId, final int componentId)
            throws JPQLExecutionException {
        return JPQLExecutor.getExecutor(ComponentPresentation.class)
                .addParam("publicationId", publicationId)
                .addParam("componentId", componentId)
                .executeList(getRequestParametersMap());
    }

    private List<ComponentPresentation> getComponentPresentationsByTemplate(final int publicationId,
            final int templateId)
            throws JPQLExecutionException {
        // Serves navigation from a Template, with templateId applied alongside publicationId.
        return JPQLExecutor.getExecutor(ComponentPresentation.class)
                .addParam("publicationId", publicationId)
                .addParam("templateId", templateId)
                .executeList(getRequestParametersMap());
    }

    /**
     * Returns a complete collection of ComponentPresentation items.
     *
     * @return List<ComponentPresentation>
     * @throws JPQLExecutionException
     */
    private List<ComponentPresentation> getComponentPresentations()
            throws JPQLExecutionException {
        return JPQLExecutor.getExecutor(ComponentPresentation.class)
                .executeList(getRequestParametersMap());
    }

    /**
     * Returns a single ComponentPresentation based on publication, component and
     * template id.
     *
     * @param publicationId int
     * @param componentId int
     * @param templateId int
     * @return ComponentPresentation
     * @throws JPQLExecutionException
     */
    private static ComponentPresentation getComponentPresentation(final int publicationId, final int componentId,
            final int templateId)
            throws JPQLExecutionException {
        // Static, and unlike the list lookups it passes no request parameters map, so query
        // options do not affect a keyed lookup; the result of execute is cast, and null tells
        // resolveEntry that nothing matched.
        return (ComponentPresentation) JPQLExecutor.getExecutor(ComponentPresentation.class)
                .addParam("publicationId", publicationId)
                .addParam("componentId", componentId)
                .addParam("templateId", templateId)
                .execute();
    }

    /**
     * @param publicationId int
     * @param pageId int
     * @return List
     * @throws JPQLExecutionException 
     */
    private List<ComponentPresentation> getComponentPresentationsByPage(final int publicationId, final int pageId)
            throws JPQLExecutionException {
        // Built step by step instead of as a chain, because of the join to LinkInfo.
        JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(ComponentPresentation.class);
        jpqlExecutor.addParam("publicationId", publicationId);
        // The join matches LinkInfo on publicationId, componentId and templateId, the same full
        // key that getComponentPresentation uses to find one presentation.
        jpqlExecutor.join(LinkInfo.class,
                new String[]{"publicationId", "componentId", "templateId"},
                new String[]{"publicationId", "componentId", "templateId"});
        // pageId is added after the join, in the same way that ComponentsResolver adds the keyword
        // filters after its RelatedKeyword join.
        jpqlExecutor.addParam("pageId", pageId);
        return jpqlExecutor.executeList(getRequestParametersMap());
    }
}
