/*
 * Resolves OData requests for components, reading ComponentMeta rows through JPQLExecutor queries.
 * resolveCollection lists all components, and resolveEntry looks one up by ItemId and
 * PublicationId. resolveRelation lists the components tied to a Schema, Keyword or Publication
 * entry, and for ComponentPresentations and CustomMetas it points callers to the singular
 * Component navigation. List results are turned into a feed by buildComponentEntries. The static
 * getComponent lookup is shared with the ComponentResolver subclass, which takes over the two
 * relations rejected here.
 */
package com.telmerex.webservices.odata.resolver;

import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.RelatedKeyword;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.builders.ComponentEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.input.resolver.ResolverBase;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;
import com.telmerex.webservices.odata.model.wrappers.KeywordPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.SchemaPropertyWrapper;

import java.util.Date;
import java.util.List;

/**
 * Left open for extension: ComponentResolver subclasses it and replaces all three resolve methods.
 */
public class ComponentsResolver
        extends ResolverBase {

    public ComponentsResolver(final ODataInputElement oDataInputElement) {
        super(oDataInputElement, new ComponentEntryBuilder());
    }

    /**
     * Resolves the Components related to a Schema, Keyword or Publication
     * entry; relations from ComponentPresentations and CustomMetas are
     * rejected with an error response.
     *
     * @see com.telmerex.webservices.odata.input.resolver.ResolverBase#resolveRelation(com.telmerex.webservices.odata.model.ODataEntry)
     */
    @Override
    protected ODataBase resolveRelation(final ODataEntry previouslyResolvedEntry)
            throws FeedBuildingException, JPQLExecutionException {
        // Each collection branch casts the property wrapper to the class that matches the entry
        // type checked here.
        if (previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.SCHEMAS) {
            if (oDataInputElement.isCollection()) {
                SchemaPropertyWrapper schemaProperties
                        = (SchemaPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
                // The schema's SchemaId becomes the schemaId filter; e.g. schema 7 in publication
                // 3 lists the components of publication 3 that are based on schema 7.
                return buildComponentEntries(getComponents(
                        parseIdentifier(schemaProperties.getPublicationId().getValue()),
                        parseIdentifier(schemaProperties.getSchemaId().getValue())));

            } else {
                return resolveEntry();
            }

        } else if (previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.COMPONENTPRESENTATIONS) {
            // Navigation from a presentation is refused here, and the message points callers to
            // the singular Component segment instead.
            return new ODataErrorResponse(
                    "",
                    "Relation is not supported, please use "
                    + "'/ComponentPresentations(PublicationId=integer,"
                    + "ComponentId=integer,TemplateId=integer)/Component'");

        } else if (previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.CUSTOMMETAS) {
            return new ODataErrorResponse(
                    "",
                    "Relation is not supported, please use "
                    + "'/CustomMetas(Id=integer)/Component'");

        } else if (previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.KEYWORDS) {
            if (oDataInputElement.isCollection()) {
                KeywordPropertyWrapper properties
                        = (KeywordPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
                // All three keyword fields feed getRelatedComponents, so a keyword is filtered
                // within its own taxonomy and publication.
                int publicationId = parseIdentifier(properties.getPublicationId().getValue());
                int keywordId = parseIdentifier(properties.getId().getValue());
                int taxonomyId = parseIdentifier(properties.getTaxonomyId().getValue());
                return buildComponentEntries(getRelatedComponents(publicationId, keywordId, taxonomyId));
            } else {
                return resolveEntry();
            }

        } else if (previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.PUBLICATIONS) {
            if (oDataInputElement.isCollection()) {
                // Unlike the other branches, this one takes the publication id from
                // getPublicationId rather than from the related entry's property wrapper.
                return buildComponentEntries(getComponents(getPublicationId()));
            } else {
                return resolveEntry();
            }

        } else {
            return generateRelationError(previouslyResolvedEntry);
        }
    }

    /**
     * @see com.telmerex.webservices.odata.input.resolver.ResolverBase#resolveCollection()
     */
    @Override
    protected ODataBase resolveCollection()
            throws FeedBuildingException, JPQLExecutionException {
        return buildComponentEntries(getComponents());
    }

    /**
     * @see com.telmerex.webservices.odata.input.resolver.ResolverBase
     *      #resolveEntry()
     */
    @Override
    protected ODataBase resolveEntry() {
        try {
            // The identifiers come from the request, not from any related entry, which is why the
            // non-collection relation branches can delegate here.
            String componentIdValue = oDataInputElement.getIdentifier("ItemId");
            String publicationIdValue = oDataInputElement.getIdentifier("PublicationId");
            // If either identifier is missing or empty, the lookup stops before any parsing.
            if (!StringUtils.isNotEmpty(componentIdValue) || !StringUtils.isNotEmpty(publicationIdValue)) {
                return new ODataErrorResponse(
                        "",
                        "Identifiers for "
                        + "Components collection are not specified or incorrectly used " + "'Components(ItemId=int,PublicationId=int)'");
            }
            // Parses through parseIdentifier, unlike ComponentPresentationsResolver, which calls
            // Integer.parseInt and catches NumberFormatException itself.
            int componentId = parseIdentifier(componentIdValue);
            int publicationId = parseIdentifier(publicationIdValue);

            // The lookup takes the publication first; e.g. Components(ItemId=120,PublicationId=3)
            // becomes getComponent(3, 120).
            return buildEntry(getComponent(publicationId, componentId), true);
        } catch (FeedBuildingException e) {
            return new ODataErrorResponse("", "Unable to build Component entry: " + e.getMessage());
        } catch (JPQLExecutionException e) {
            // Query failures return only the exception's message, without the prefix used for
            // build failures.
            return new ODataErrorResponse("", e.getMessage());
        }
    }

    /**
     * @param componentMetas List
     * @return ODataFeed POJO representation of a feed of components.
     * @throws JPQLExecutionException 
     */
    private ODataFeed buildComponentEntries(final List<ComponentMeta> componentMetas)
            throws FeedBuildingException, JPQLExecutionException {
        // Unlike the presentation feed, this feed also sets its id to the request URL.
        ODataFeed feed = new ODataFeed(ODataFeed.COMPONENT_TITLE, getRequestUrl(), getBaseUrl());
        feed.setUpdated(new Date());
        feed.setId(getRequestUrl());
        for (ComponentMeta componentMeta : componentMetas) {
            // Feed entries are built with false, whereas single entries in resolveEntry use true.
            feed.addEntry(buildEntry(componentMeta, false));
        }
        return feed;
    }

    /**
     * Returns the Components matching the request parameters.
     *
     * @return List
     */
    private List<ComponentMeta> getComponents()
            throws JPQLExecutionException {
        return JPQLExecutor.getExecutor(ComponentMeta.class)
                .executeList(getRequestParametersMap());
    }

    /**
     * Returns the Components of the given publication.
     *
     * @param publicationId int
     * @return List
     */
    private List<ComponentMeta> getComponents(final int publicationId)
            throws JPQLExecutionException {
        return JPQLExecutor.getExecutor(ComponentMeta.class)
                .addParam("publicationId", publicationId)
                .executeList(getRequestParametersMap());
    }

    /**
     * Returns the Components of the given publication that are based on the
     * given schema.
     *
     * @param publicationId int
     * @param schemaId int
     * @return List
     */
    private List<ComponentMeta> getComponents(final int publicationId, final int schemaId)
            throws JPQLExecutionException {
        return JPQLExecutor.getExecutor(ComponentMeta.class)
                .addParam("publicationId", publicationId)
                .addParam("schemaId", schemaId)
                .executeList(getRequestParametersMap());
    }

    /**
     * Returns the Components of the given publication that are related to the
     * given keyword of the given taxonomy.
     *
     * @param publicationId int
     * @param keywordId int
     * @param taxonomyId int
     * @return List
     * @throws JPQLExecutionException 
     */
    private List<ComponentMeta> getRelatedComponents(final int publicationId, final int keywordId, final int taxonomyId)
            throws JPQLExecutionException {
        // The join links RelatedKeyword by publicationId and itemId, and the keyword and taxonomy
        // filters are added after it.
        return JPQLExecutor.getExecutor(ComponentMeta.class)
                .addParam("publicationId", publicationId)
                .join(
                        RelatedKeyword.class, 
                        new String[] {"publicationId", "itemId"},
                        new String[] {"publicationId", "itemId"})
                .addParam("keywordId", keywordId)
                .addParam("taxonomyId", taxonomyId)
                .executeList(getRequestParametersMap());
    }
    
    /**
     * @param publicationId int
     * @param itemId int
     * @return ComponentMeta
     * @throws JPQLExecutionException 
     */
    protected static ComponentMeta getComponent(final int publicationId, final int itemId)
            throws JPQLExecutionException {
        // Shared with ComponentResolver; it calls execute rather than executeList and applies no
        // request parameters map, so query options never narrow it.
        return (ComponentMeta) JPQLExecutor.getExecutor(ComponentMeta.class)
                .addParam("publicationId", publicationId)
                .addParam("itemId", itemId)
                .execute();
    }
}
