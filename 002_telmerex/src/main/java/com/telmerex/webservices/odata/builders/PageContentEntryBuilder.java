/*
 * Builds an OData Atom entry for the rendered content of one page, keyed by page id and
 * publication id. addEntity stores a PageContent. buildContent then asks a new
 * PageContentAssembler to render the page text from the publication id, the page id and the
 * inherited request parameters, and wraps the entity and the text together as entry properties.
 * buildMetaInfo and buildLinks read the stored entity without a null check, so addEntity must
 * succeed first. The entry has an empty title and author, and the build time as its updated date.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.dynamiccontent.PageContentAssembler;
import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.PageContent;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.PageContentPropertyWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PageContentEntryBuilder extends EntryBuilder {
    
    /**
     * Null until addEntity succeeds.
     */
    private PageContent pageContent;

    @Override
    protected void buildMetaInfo() {
        // For page 12 in publication 3 the id is the base URL followed by
        // PageContents(PageId=12,PublicationId=3).
        this.entry.setId(getBaseURL() + String.format("PageContents(PageId=%d,PublicationId=%d)", this.pageContent.getPageId(), this.pageContent.getPublicationId()));
        this.entry.setTitle(new ODataProperty(""));
        this.entry.setAuthor(new ODataAuthor(""));
        this.entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.PageContent"));
        this.entry.setUpdated(Calendar.getInstance().getTime());
        
        this.entry.setEntryType( ODataInputElementType.PAGECONTENTS );
    }

    @Override
    protected void buildContent() throws FeedBuildingException {
        if(this.pageContent == null) {
            throw new FeedBuildingException("PageContent must be set prior to building the entry content");
        }
        
        PageContentAssembler assembler = new PageContentAssembler();
        // The local string shadows the field of the same name, and the field is still reached
        // through this. The output depends on the request parameters, so the same entity can
        // render different text on different requests.
        String pageContent = assembler.getContent( this.pageContent.getPublicationId(), this.pageContent.getPageId(), this.getRequestParametersMap() );
        
        this.entry.setPropertyWrapper(new PageContentPropertyWrapper(this.pageContent, pageContent));
    }

    @Override
    protected void buildLinks() {
        List<ODataLink> links = new ArrayList<ODataLink>();
        links.add( constructLink( "PageContent", null, String.format("PageContents(PageId=%d,PublicationId=%d)", this.pageContent.getPageId(), this.pageContent.getPublicationId()), "edit", null ) );        
        // The only navigation link leads to the single page that owns this content, so it uses
        // type=entry.
        links.add( constructLink( "Page", "application/atom+xml;type=entry", String.format("PageContents(PageId=%d,PublicationId=%d)/Page", this.pageContent.getPageId(), this.pageContent.getPublicationId()), "http://schemas.microsoft.com/ado/2007/08/dataservices/related/Page", null ) );
        
        this.entry.setLinks( links );
    }

    @Override
    public void addEntity(BaseEntity baseEntity) throws FeedBuildingException {
        // Null and wrong types both throw before the assignment, so the field keeps its earlier
        // value.
        if(baseEntity == null) {
            throw new FeedBuildingException("Cannot use page content entry builder with a null entity." );
        }
        if(baseEntity instanceof PageContent) {
            this.pageContent = (PageContent)baseEntity;
        } else {
            throw new FeedBuildingException("Unsupported base entity for page content entry builder.");
        }
    }

}
