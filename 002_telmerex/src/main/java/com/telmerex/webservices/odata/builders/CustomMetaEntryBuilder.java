package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.CustomMetaValue;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.CustomMetaPropertyWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The Class CustomMetaEntryBuilder.
 */
public class CustomMetaEntryBuilder extends EntryBuilder {

    /** The custom meta value. */
    private CustomMetaValue customMetaValue;

    /**
     * Instantiates a new custom meta entry builder.
     */
    public CustomMetaEntryBuilder() {
        super();

    }

    /**
     * Instantiates a new custom meta entry builder.
     *
     * @param baseURL
     *            the base url
     */
    public CustomMetaEntryBuilder(final String baseURL) {
        // Sets the base URL up front. The no-argument form leaves it empty until setBaseURL is
        // called, which makes the ids relative.
        super(baseURL);
    }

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
     *             if the base entity is not of type CustomMetaValue
     */
    @Override
    public void addEntity(final BaseEntity baseEntity) throws FeedBuildingException {
        // Rejects null and any type other than CustomMetaValue.
        if (baseEntity == null) {
            throw new FeedBuildingException("Cannot use custom meta value entry builder with a null entity.");
        }
        if (baseEntity instanceof CustomMetaValue) {
            this.customMetaValue = (CustomMetaValue) baseEntity;
        } else {
            throw new FeedBuildingException("Unsupported base entity for CustomMetaValue entry builder.");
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
     *             if the customMetaValue was not set before
     */
    @Override
    protected void buildContent() throws FeedBuildingException {
        if (customMetaValue == null) {
            throw new FeedBuildingException("CustomMetaValue must be set prior to building the template entry content");
        }
        entry.setPropertyWrapper(new CustomMetaPropertyWrapper(customMetaValue));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.webservices.odata.builders.EntryBuilder#buildLinks()
     */
    /**
     * Builds the linked resources
     */
    @Override
    protected void buildLinks() {
        final List<ODataLink> links = new ArrayList<ODataLink>();
        // Every link is keyed only by the custom meta value id. Id 42 gives CustomMetas(Id=42),
        // plus CustomMetas(Id=42)/Component, /Page and /Keyword. All three related links are added
        // whatever kind of item the value belongs to.
        links.add(constructLink("CustomMeta", null, String.format("CustomMetas(Id=%d)", this.customMetaValue.getCustomMetaValueId()), "edit", null));
        links.add(constructLink("Component", "application/atom+xml;type=entry", String.format("CustomMetas(Id=%d)/Component", this.customMetaValue.getCustomMetaValueId()),
                "http://schemas.microsoft.com/ado/2007/08/dataservices/related/Component", null));
        links.add(constructLink("Page", "application/atom+xml;type=entry", String.format("CustomMetas(Id=%d)/Page", this.customMetaValue.getCustomMetaValueId()),
                "http://schemas.microsoft.com/ado/2007/08/dataservices/related/Page", null));
        links.add(constructLink("Keyword", "application/atom+xml;type=entry", String.format("CustomMetas(Id=%d)/Keyword", this.customMetaValue.getCustomMetaValueId()),
                "http://schemas.microsoft.com/ado/2007/08/dataservices/related/Keyword", null));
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
        // The title is the custom meta key name. The author is empty and the updated time is the
        // build time, so repeated builds of the same value differ.
        entry.setId(String.valueOf(getBaseURL() + String.format("CustomMetas(Id=%d)", this.customMetaValue.getCustomMetaValueId())));
        entry.setTitle(new ODataProperty(this.customMetaValue.getKeyName()));
        entry.setAuthor(new ODataAuthor(""));
        entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.CustomMeta"));
        entry.setUpdated(Calendar.getInstance().getTime());
        entry.setEntryType(ODataInputElementType.CUSTOMMETAS);
    }
}
