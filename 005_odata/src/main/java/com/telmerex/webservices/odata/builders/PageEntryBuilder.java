/*
 * Builds an OData Atom entry for one page's metadata, keyed by ItemId and PublicationId. addEntity
 * stores the PageMeta. buildMetaInfo takes the title, author and updated time from it,
 * buildContent wraps it as properties, and buildLinks adds a self link plus five navigation links.
 * Only buildContent checks that a page was stored, so addEntity must run before the other two.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.PageMeta;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.PagePropertyWrapper;

import java.util.ArrayList;
import java.util.List;

public class PageEntryBuilder extends EntryBuilder
{
    /**
     * Null until addEntity succeeds.
     */
    private PageMeta pageMeta;

    protected void buildMetaInfo()
    {
        entry.setId(getBaseURL() + String.format("Pages(ItemId=%d,PublicationId=%d)", pageMeta.getItemId(), pageMeta.getPublicationId()));
        entry.setTitle(new ODataProperty(pageMeta.getTitle()));
        // The author comes from the page's trustee. The updated time comes from the stored
        // modification date rather than the build time.
        entry.setAuthor(new ODataAuthor(pageMeta.getTrustee()));
        entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.Page"));
        entry.setUpdated(pageMeta.getModificationDate());
        entry.setEntryType(DefaultDataTypeBundle.PAGES);
    }

    protected void buildContent() throws FeedBuildingException
    {
        if ( pageMeta == null )
        {
            throw new FeedBuildingException("Page must be set prior to building the entry content");
        }
        entry.setPropertyWrapper(new PagePropertyWrapper(pageMeta));
    }

    protected void buildLinks()
    {
        // Six slots: the self link plus the five names in the loop.
        List<ODataLink> links = new ArrayList<ODataLink>(6);

        links.add(constructLink("Page",
                               null,
                               String.format("Pages(ItemId=%d,PublicationId=%d)", pageMeta.getItemId(), pageMeta.getPublicationId()),
                               "edit",
                               null));
        // The media type is chosen by a trailing s. PageContent and StructureGroup become entry
        // links; ComponentPresentations, Keywords and CustomMetas become feeds. A new singular
        // name ending in s would also be typed as a feed.
        for ( String linkName : new String[] {"PageContent", "StructureGroup", "ComponentPresentations", "Keywords", "CustomMetas"} )
        {
            links.add(constructLink(linkName,
                                    "application/atom+xml;type=" + (linkName.endsWith("s") ? "feed" : "entry"), // plural link names are feeds
                                    String.format("Pages(ItemId=%d,PublicationId=%d)/"+linkName, pageMeta.getItemId(), pageMeta.getPublicationId()),
                                    "http://schemas.microsoft.com/ado/2007/08/dataservices/related/"+linkName,
                                    null));
        }
        entry.setLinks(links);
    }

    /**
     * Accepts only PageMeta. Null or any other type throws FeedBuildingException before anything
     * is stored.
     */
    public void addEntity(BaseEntity baseEntity) throws FeedBuildingException
    {
        if ( baseEntity == null )
        {
            throw new FeedBuildingException("Cannot use page meta entry builder with a null entity.");
        }
        if ( baseEntity instanceof PageMeta )
        {
            pageMeta = (PageMeta)baseEntity;
        }
        else
        {
            throw new FeedBuildingException("Unsupported base entity for page meta entry builder.");
        }
    }

}
