/*
 * Turns one stored component presentation, identified by publication, component and template ids,
 * into an OData Atom entry. addEntity stores the entity, and the inherited constructEntry then
 * runs buildMetaInfo, buildContent and buildLinks, in that order, on a fresh entry. buildContent
 * does live work: it renders the presentation through ComponentPresentationAssembler, passing the
 * request parameters map held by EntryBuilder, and it looks up the presentation's meta record
 * through a storage DAO. The meta info and the links are derived only from the three ids.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.broker.StorageException;
import com.telmerex.dynamiccontent.ComponentPresentationAssembler;
import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.ComponentPresentationPropertyWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ComponentPresentationEntryBuilder.
 */
public class ComponentPresentationEntryBuilder extends EntryBuilder {

    /** The component presentation. */
    private ComponentPresentation componentPresentation;

    /** The log. */
    private final Logger log = LoggerFactory.getLogger(ComponentPresentationEntryBuilder.class);

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.webservices.odata.builders.EntryBuilder#addEntity(com.telmerex.storage.BaseEntity)
     */
    /**
     * Adds the entity.
     *
     * @param baseEntity
     *            the base entity
     * @throws FeedBuildingException
     *             if the base entity is not of type ComponentPresentation
     */
    @Override
    public void addEntity(final BaseEntity baseEntity) throws FeedBuildingException {
        // Null input is rejected before any build step can dereference it.
        if (baseEntity == null) {
            throw new FeedBuildingException("Cannot use component entry builder with a null entity.");
        }
        // Any entity other than a ComponentPresentation is rejected, and the presentation stored
        // earlier stays in place.
        if (baseEntity instanceof ComponentPresentation) {
            this.componentPresentation = (ComponentPresentation) baseEntity;
        } else {
            throw new FeedBuildingException("Unsupported base entity for component entry builder.");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.webservices.odata.builders.EntryBuilder#buildContent()
     */
    /**
     * Builds the content of the entry
     *
     * @throws FeedBuildingException
     *             if the componentPresentation was not set before
     */

    @Override
    protected void buildContent() throws FeedBuildingException {
        if (componentPresentation == null) {
            throw new FeedBuildingException("Component presentation must be set prior to building the structure group entry content");
        }
        String tcdlCPContent;

        ComponentPresentationMeta componentPresentationMeta = null;
        // The assembler is scoped to the presentation's publication. Its getContent call sits
        // outside the try block, so any exception it throws reaches the caller of constructEntry
        // instead of being logged.
        final ComponentPresentationAssembler cpAssembler = new ComponentPresentationAssembler(this.componentPresentation.getPublicationId());
        // The request parameters map comes from setRequestParametersMap, or is the empty map
        // EntryBuilder starts with. So the rendered text can vary with the request that triggered
        // the build.
        tcdlCPContent = cpAssembler.getContent(this.componentPresentation.getComponentId(), this.componentPresentation.getTemplateId(), this.getRequestParametersMap());
        try {
            // The DAO is fetched per publication and cast to the meta DAO type. A StorageException
            // from this lookup or from findByPrimaryKey is caught below, so a failed meta lookup
            // does not stop the entry from being built.
            ComponentPresentationMetaDAO componentPresentationDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(this.componentPresentation.getPublicationId(),
                    StorageTypeMapping.COMPONENT_PRESENTATION_META);
            // The primary key is the same triple that names the entry: publication, component and
            // template id.
            componentPresentationMeta = componentPresentationDAO.findByPrimaryKey(this.componentPresentation.getPublicationId(), this.componentPresentation.getComponentId(),
                    this.componentPresentation.getTemplateId());
        } catch (StorageException e) {
            // the meta stays null when it cannot be looked up
            log.debug("Could not find the meta of the component presentation.");
        }
        // The wrapper gets the entity, the rendered content and the meta. The meta is still null
        // when the lookup threw a StorageException.
        entry.setPropertyWrapper(new ComponentPresentationPropertyWrapper(this.componentPresentation, tcdlCPContent, componentPresentationMeta));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.webservices.odata.builders.EntryBuilder#buildLinks()
     */
    /**
     * Builds the linked resources that this entry is related to, such as Component, Template and Page.
     */
    @Override
    protected void buildLinks() {
        // Each href repeats the key
        // ComponentPresentations(PublicationId=p,ComponentId=c,TemplateId=t). For 5, 100 and 7,
        // the Component link is
        // ComponentPresentations(PublicationId=5,ComponentId=100,TemplateId=7)/Component.
        final List<ODataLink> links = new ArrayList<ODataLink>();
        links.add(constructLink("ComponentPresentation", null,
                String.format("ComponentPresentations(PublicationId=%d,ComponentId=%d,TemplateId=%d)", this.componentPresentation.getPublicationId(), this.componentPresentation.getComponentId(),
                        this.componentPresentation.getTemplateId()), "edit", null));
        // Component and Template are typed as single entries, while the Pages link below is typed
        // as a feed.
        links.add(constructLink("Component", "application/atom+xml;type=entry", String.format("ComponentPresentations(PublicationId=%d,ComponentId=%d,TemplateId=%d)/Component",
                this.componentPresentation.getPublicationId(), this.componentPresentation.getComponentId(), this.componentPresentation.getTemplateId()),
                "http://schemas.microsoft.com/ado/2007/08/dataservices/related/Component", null));
        links.add(constructLink("Template", "application/atom+xml;type=entry", String.format("ComponentPresentations(PublicationId=%d,ComponentId=%d,TemplateId=%d)/Template",
                this.componentPresentation.getPublicationId(), this.componentPresentation.getComponentId(), this.componentPresentation.getTemplateId()),
                "http://schemas.microsoft.com/ado/2007/08/dataservices/related/Template", null));
        links.add(constructLink("Pages", "application/atom+xml;type=feed", String.format("ComponentPresentations(PublicationId=%d,ComponentId=%d,TemplateId=%d)/Pages",
                this.componentPresentation.getPublicationId(), this.componentPresentation.getComponentId(), this.componentPresentation.getTemplateId()),
                "http://schemas.microsoft.com/ado/2007/08/dataservices/related/Page", null));
        entry.setLinks(links);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.webservices.odata.builders.EntryBuilder#buildMetaInfo()
     */
    /**
     * Builds the meta info that contains the self link, title of the entry, author, category and date of creation.
     */
    @Override
    protected void buildMetaInfo() {
        // The id is the base URL followed by the self key, so it names the same resource as the
        // relative edit link once that link is resolved against the base URL.
        entry.setId(String.valueOf(getBaseURL() + String.format("ComponentPresentations(PublicationId=%d,ComponentId=%d,TemplateId=%d)", this.componentPresentation.getPublicationId(),
                this.componentPresentation.getComponentId(), this.componentPresentation.getTemplateId())));
        // Every presentation entry gets the same fixed title and an empty author, since neither is
        // read from the entity.
        entry.setTitle(new ODataProperty("Component presentation"));
        entry.setAuthor(new ODataAuthor(""));
        entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.ComponentPresentation"));
        // The updated time is the moment of building, not a date stored with the presentation.
        entry.setUpdated(Calendar.getInstance().getTime());
        entry.setEntryType(ODataInputElementType.COMPONENTPRESENTATIONS);
    }
}
