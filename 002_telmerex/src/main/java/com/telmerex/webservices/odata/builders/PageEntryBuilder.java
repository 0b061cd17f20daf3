/*
 * Builds an OData Atom entry for one page from its PageMeta, keyed by item id and publication id.
 * The title, the author (the trustee) and the updated date all come from the page's own metadata,
 * not from the build time. addEntity stores the meta, and buildContent checks it and wraps it as
 * properties. buildMetaInfo and buildLinks read it without a check, so addEntity must succeed
 * before them.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.PageMeta;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.PagePropertyWrapper;

import java.util.ArrayList;
import java.util.List;

public class PageEntryBuilder extends EntryBuilder {

    /**
     * Null until addEntity succeeds.
     */
    private PageMeta pageMeta;

    @Override
    protected void buildMetaInfo() {
        this.entry.setId(getBaseURL() + String.format("Pages(ItemId=%d,PublicationId=%d)", this.pageMeta.getItemId(), this.pageMeta.getPublicationId()));
        this.entry.setTitle(new ODataProperty(this.pageMeta.getTitle()));
        this.entry.setAuthor(new ODataAuthor(this.pageMeta.getTrustee()));
        this.entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.Page"));
        this.entry.setUpdated(this.pageMeta.getModificationDate());
        
        this.entry.setEntryType( ODataInputElementType.PAGES );
    }

    @Override
    protected void buildContent() throws FeedBuildingException {
        if(this.pageMeta == null) {
            throw new FeedBuildingException("Page must be set prior to building the entry content");
        }
        
        this.entry.setPropertyWrapper(new PagePropertyWrapper(this.pageMeta));
    }

    @Override
    protected void buildLinks() {
        // Capacity six holds the edit link plus the five navigation links below.
        List<ODataLink> links = new ArrayList<ODataLink>(6);
        links.add( constructLink( "Page", null, String.format("Pages(ItemId=%d,PublicationId=%d)", this.pageMeta.getItemId(), this.pageMeta.getPublicationId()), "edit", null ) );
        
        // Links appear in this order, after the edit link.
        String[] supportedLinks = new String[] { "PageContent", "StructureGroup", "ComponentPresentations", "Keywords", "CustomMetas" };
        for( String link : supportedLinks ) {
            // The type comes from a trailing s: ComponentPresentations, Keywords and CustomMetas
            // get feed, while PageContent and StructureGroup get entry, and any name added to the
            // array gets its type the same way. The name is joined into the format pattern itself,
            // so a % in it would be read as a format specifier.
            links.add( constructLink( link, "application/atom+xml;type=" + ( ( link.endsWith( "s" ) ) ? "feed" : "entry" ), String.format("Pages(ItemId=%d,PublicationId=%d)/" + link, this.pageMeta.getItemId(),
                this.pageMeta.getPublicationId()), "http://schemas.microsoft.com/ado/2007/08/dataservices/related/" + link, null ) );
        }
        
        this.entry.setLinks( links );
    }

    @Override
    public void addEntity(BaseEntity baseEntity) throws FeedBuildingException {
        // Null and wrong types both throw before the assignment, so the field keeps its earlier
        // value.
        if(baseEntity == null) {
            throw new FeedBuildingException("Cannot use page meta entry builder with a null entity." );
        }
        if(baseEntity instanceof PageMeta) {
            this.pageMeta = (PageMeta)baseEntity;
        } else {
            throw new FeedBuildingException("Unsupported base entity for page meta entry builder.");
        }
    }

}
