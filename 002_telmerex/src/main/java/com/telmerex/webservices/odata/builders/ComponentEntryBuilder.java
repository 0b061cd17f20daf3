package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.ComponentMeta;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.ComponentPropertyWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class ComponentEntryBuilder, which is responsible for building Component entries.
 */
public class ComponentEntryBuilder extends EntryBuilder {

    /** The component meta. */
    private ComponentMeta componentMeta;

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.webservices.odata.builders.EntryBuilder#buildMetaInfo()
     */
    /**
     * Builds the meta info that contains the self link, title of the entry, author, category and date of modification.
     */
    @Override
    protected void buildMetaInfo() {
        // Here the base URL is appended outside the format pattern. Item 5 in publication 2 gives
        // the base URL plus Components(ItemId=5,PublicationId=2).
        entry.setId(getBaseURL() + String.format("Components(ItemId=%d,PublicationId=%d)", componentMeta.getItemId(), componentMeta.getPublicationId()));
        entry.setTitle(new ODataProperty(componentMeta.getTitle()));
        // The author is the trustee and the updated time is the stored modification date, unlike
        // the builders that use the build time.
        entry.setAuthor(new ODataAuthor(componentMeta.getTrustee()));
        entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.Component"));
        entry.setUpdated(componentMeta.getModificationDate());
        entry.setEntryType(ODataInputElementType.COMPONENTS);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.webservices.odata.builders.EntryBuilder#buildContent()
     */
    /**
     * Builds the content of the entry. Content is comprised of text representation of the fields of the input {@link ComponentMeta} entity.
     *
     * @throws FeedBuildingException
     *             if the component meta entity was not set before
     */
    @Override
    protected void buildContent() throws FeedBuildingException {
        if (componentMeta == null) {
            throw new FeedBuildingException("Component must be set prior to building the structure group entry content");
        }
        entry.setPropertyWrapper(new ComponentPropertyWrapper(componentMeta));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.webservices.odata.builders.EntryBuilder#buildLinks()
     */
    /**
     * Builds the linked resources: Schema, ComponentPresentations, Keywords and CustomMetas.
     */
    @Override
    protected void buildLinks() {
        // A capacity of 5 covers the self link plus the four related links.
        final List<ODataLink> links = new ArrayList<ODataLink>(5);

        links.add(constructLink("Component", null, String.format("Components(ItemId=%d,PublicationId=%d)", componentMeta.getItemId(), componentMeta.getPublicationId()), "edit", null));
        final String[] supportedLinks = { "Schema", "ComponentPresentations", "Keywords", "CustomMetas" };
        for (String supportedLink : supportedLinks) {
            // The link type is derived from the name: names ending in s are feeds, all others
            // single entries. So Schema becomes type=entry and the other three type=feed, and any
            // new singular name ending in s would also be typed as a feed.
            links.add(constructLink(supportedLink, "application/atom+xml;type=" + (supportedLink.endsWith("s") ? "feed" : "entry"), String.format("Components(ItemId=%d,PublicationId=%d)/"
                    + supportedLink, componentMeta.getItemId(), componentMeta.getPublicationId()), "http://schemas.microsoft.com/ado/2007/08/dataservices/related/" + supportedLink, null));
        }

        entry.setLinks(links);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.webservices.odata.builders.EntryBuilder#addEntity(com.telmerex.storage.BaseEntity)
     */
    /**
     * Add an entity to the entry
     *
     * @param baseEntity
     *            the base entity of the entry
     * @throws FeedBuildingException
     *             if the base entity is not of type {@link ComponentMeta}
     */
    @Override
    public void addEntity(final BaseEntity baseEntity) throws FeedBuildingException {
        // Rejects null and any type other than ComponentMeta.
        if (baseEntity == null) {
            throw new FeedBuildingException("Cannot use component entry builder with a null entity.");
        }
        if (baseEntity instanceof ComponentMeta) {
            this.componentMeta = (ComponentMeta) baseEntity;
        } else {
            throw new FeedBuildingException("Unsupported base entity for component entry builder.");
        }
    }
}
