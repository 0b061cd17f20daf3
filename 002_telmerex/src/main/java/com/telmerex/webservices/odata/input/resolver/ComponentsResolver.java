/*
 * Answers OData requests for components by mapping the request element, and for relations the
 * parent entry's properties, onto JPQL queries over ComponentMeta. ResolverBase calls back into
 * resolveRelation, resolveCollection or resolveEntry. Feeds are assembled by buildComponentEntries
 * and single entries through buildEntry, using the ComponentEntryBuilder given to the base class.
 * Presentation and custom-meta parents get a message pointing to the singular Component path,
 * which ComponentResolver overrides. getComponent is protected and static so that subclass can
 * reuse it.
 */
package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.RelatedKeyword;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.builders.ComponentEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;
import com.telmerex.webservices.odata.model.wrappers.KeywordPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.SchemaPropertyWrapper;

import java.util.Date;
import java.util.List;

/**
 * Resolves Component relations. <br/>
 * Resolvable relations:<br/>
 * <ul>
 * <li>{@link ODataInputElementType#SCHEMAS}
 * <li>{@link ODataInputElementType#KEYWORDS}
 * <li>{@link ODataInputElementType#PUBLICATIONS}
 * </ul>
 */
public class ComponentsResolver extends ResolverBase
{
    public ComponentsResolver(ODataInputElement oDataInputElement)
    {
        // Hands the ComponentEntryBuilder to the base class; ComponentResolver also goes through
        // this constructor.
        super(oDataInputElement, new ComponentEntryBuilder());
    }

    /**
     * Each supported parent yields a feed in collection form and otherwise defers to resolveEntry,
     * which reads ids from the request itself.
     */
    @Override
    protected ODataBase resolveRelation(ODataEntry previouslyResolvedEntry) throws FeedBuildingException,
                                                                           JPQLExecutionException
    {
        // Resolving relation after Schemas
        if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.SCHEMAS)
        {
            if (oDataInputElement.isCollection())
            {
                SchemaPropertyWrapper schemaProperties = (SchemaPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
                // Schema parents filter by their publication id and schema id, for example the
                // components of schema 12 in publication 3.
                return buildComponentEntries(getComponents(parseIdentifier(schemaProperties.getPublicationId().getValue()),
                                                           parseIdentifier(schemaProperties.getSchemaId().getValue())));
            }
            return resolveEntry();
        }

        // Resolving relation after ComponentPresentations
        if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.COMPONENTPRESENTATIONS)
        {
            // Returned whether or not the collection form is used; the message directs callers to
            // the navigation that ComponentResolver handles.
            return new ODataErrorResponse("", "Relation is not supported, please use '/ComponentPresentations(PublicationId=integer,ComponentId=integer,TemplateId=integer)/Component'");
        }

        // Resolving relation after CustomMetas
        if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.CUSTOMMETAS)
        {
            return new ODataErrorResponse("", "Relation is not supported, please use '/CustomMetas(Id=integer)/Component'");
        }

        // Resolving relation after Keywords
        if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.KEYWORDS)
        {
            if (oDataInputElement.isCollection())
            {
                // Three ids are needed because getRelatedComponents joins RelatedKeyword on
                // publication and item and then filters by keyword and taxonomy.
                KeywordPropertyWrapper properties = (KeywordPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
                int publicationId = parseIdentifier(properties.getPublicationId().getValue());
                int keywordId = parseIdentifier(properties.getId().getValue());
                int taxonomyId = parseIdentifier(properties.getTaxonomyId().getValue());
                return buildComponentEntries(getRelatedComponents(publicationId, keywordId, taxonomyId));
            }
            return resolveEntry();
        }

        // Resolving relation after publications
        if (previouslyResolvedEntry.getEntryType() == ODataInputElementType.PUBLICATIONS)
        {
            if (oDataInputElement.isCollection())
            {
                // Unlike the other branches, the publication id comes from getPublicationId in the
                // base class, not from the parent entry's wrapper.
                return buildComponentEntries(getComponents(getPublicationId()));
            }
            return resolveEntry();
        }

        // Any parent type not matched above gets the base class's relation error.
        return generateRelationError(previouslyResolvedEntry);
    }

    @Override
    protected ODataBase resolveCollection() throws FeedBuildingException, JPQLExecutionException
    {
        // No id filters are added; only the request parameter map is applied.
        return buildComponentEntries(getComponents());
    }

    /**
     * Needs both ItemId and PublicationId; if either is empty, the usage message is returned.
     * Conversion goes through parseIdentifier, and only FeedBuildingException and
     * JPQLExecutionException are turned into error bodies here.
     */
    @Override
    protected ODataBase resolveEntry()
    {
        try
        {
            String componentIdValue = oDataInputElement.getIdentifier("ItemId");
            String publicationIdValue = oDataInputElement.getIdentifier("PublicationId");
            if (StringUtils.isNotEmpty(componentIdValue) && StringUtils.isNotEmpty(publicationIdValue))
            {
                int componentId = parseIdentifier(componentIdValue);
                int publicationId = parseIdentifier(publicationIdValue);
                return buildEntry(getComponent(publicationId, componentId), true);
            }
            return new ODataErrorResponse("", "Identifiers for Components collection are not specified or incorrectly used 'Components(ItemId=int,PublicationId=int)'");
        }
        catch (FeedBuildingException fbm)
        {
            return new ODataErrorResponse("", "Unable to build Component entry: " + fbm.getMessage());
        }
        catch (JPQLExecutionException jpex)
        {
            // The query exception's message is returned without a prefix.
            return new ODataErrorResponse("", jpex.getMessage());
        }
    }

    /**
     * Unlike the presentation feed, this one also sets its id to the request URL. Entries are
     * built without namespaces, one per row in list order, and an empty list gives an empty feed.
     */
    private ODataFeed buildComponentEntries(List<ComponentMeta> componentMetas) throws FeedBuildingException,
                                                                               JPQLExecutionException
    {
        ODataFeed feed = new ODataFeed(ODataFeed.COMPONENT_TITLE, getRequestUrl(), getBaseUrl());
        feed.setUpdated(new Date());
        feed.setId(getRequestUrl());
        for (ComponentMeta componentMeta : componentMetas)
        {
            feed.addEntry(buildEntry(componentMeta, false));
        }
        return feed;
    }

    private List<ComponentMeta> getComponents() throws JPQLExecutionException
    {
        return JPQLExecutor.getExecutor(ComponentMeta.class)
                           .executeList(getRequestParametersMap());
    }

    private List<ComponentMeta> getComponents(int publicationId) throws JPQLExecutionException
    {
        return JPQLExecutor.getExecutor(ComponentMeta.class)
                           .addParam("publicationId", publicationId)
                           .executeList(getRequestParametersMap());
    }

    private List<ComponentMeta> getComponents(int publicationId, int schemaId) throws JPQLExecutionException
    {
        return JPQLExecutor.getExecutor(ComponentMeta.class)
                           .addParam("publicationId", publicationId)
                           .addParam("schemaId", schemaId)
                           .executeList(getRequestParametersMap());
    }

    /**
     * Joins RelatedKeyword on publicationId and itemId so each component is paired with its
     * keyword links, then narrows the result to the given keyword and taxonomy within the
     * publication.
     */
    private List<ComponentMeta> getRelatedComponents(int publicationId, int keywordId, int taxonomyId) throws JPQLExecutionException
    {
        return JPQLExecutor.getExecutor(ComponentMeta.class)
                           .addParam("publicationId", publicationId)
                           .join(RelatedKeyword.class,
                                 new String[] {
                                               "publicationId",
                                               "itemId"
                                 },
                                 new String[] {
                                               "publicationId",
                                               "itemId"
                                 })
                           .addParam("keywordId", keywordId)
                           .addParam("taxonomyId", taxonomyId)
                           .executeList(getRequestParametersMap());
    }

    /**
     * Single-row lookup keyed by publication id and item id. The result of execute() is cast to
     * ComponentMeta, and no request parameters are applied.
     */
    protected static ComponentMeta getComponent(int publicationId, int itemId) throws JPQLExecutionException
    {
        return (ComponentMeta) JPQLExecutor.getExecutor(ComponentMeta.class)
                           .addParam("publicationId", publicationId)
                           .addParam("itemId", itemId)
                           .execute();
    }
}
