/*
 * Builds an OData Atom entry for the content of one page, keyed by PageId and PublicationId.
 * addEntity stores the PageContent. buildContent has a PageContentAssembler produce the assembled
 * text from the ids and the request parameters, then wraps that text together with the entity.
 * buildLinks adds a self link and a link to the owning page, and buildMetaInfo sets id, category
 * and type. Only buildContent checks for a missing entity, so addEntity must come first.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.dynamiccontent.PageContentAssembler;
import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.PageContent;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.PageContentPropertyWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PageContentEntryBuilder extends EntryBuilder
{
    /**
     * Null until addEntity stores a PageContent.
     */
    private PageContent pageContent;

    protected void buildMetaInfo()
    {
        entry.setId(getBaseURL() + String.format("PageContents(PageId=%d,PublicationId=%d)", pageContent.getPageId(), pageContent.getPublicationId()));
        // Page content has no title or author of its own, so both are empty. The updated time is
        // the moment of building.
        entry.setTitle(new ODataProperty(""));
        entry.setAuthor(new ODataAuthor(""));
        entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.PageContent"));
        entry.setUpdated(Calendar.getInstance().getTime());
        entry.setEntryType(DefaultDataTypeBundle.PAGECONTENTS);
    }

    protected void buildContent() throws FeedBuildingException
    {
        if ( pageContent == null )
        {
            throw new FeedBuildingException("PageContent must be set prior to building the entry content");
        }
        // A new assembler is created on each call. It receives the publication id, the page id and
        // the current request parameters map, so the assembled text is tied to the request being
        // served.
        final PageContentAssembler pageContentAssembler = new PageContentAssembler();
        final String assembledContent = pageContentAssembler.getContent(
                pageContent.getPublicationId(),
                pageContent.getPageId(),
                getRequestParametersMap());
        // The wrapper receives both the entity and the assembled string.
        entry.setPropertyWrapper(new PageContentPropertyWrapper(pageContent, assembledContent));
    }

    protected void buildLinks()
    {
        List<ODataLink> links = new ArrayList<ODataLink>();

        links.add(constructLink("PageContent",
                                null,
                                String.format("PageContents(PageId=%d,PublicationId=%d)", pageContent.getPageId(), pageContent.getPublicationId()),
                                "edit",
                                null));
        // Typed as a single entry because it leads to the one page this content belongs to. For
        // example, page 8 in publication 3 gives PageContents(PageId=8,PublicationId=3)/Page.
        links.add(constructLink("Page",
                               "application/atom+xml;type=entry",
                               String.format("PageContents(PageId=%d,PublicationId=%d)/Page", pageContent.getPageId(), pageContent.getPublicationId()),
                               "http://schemas.microsoft.com/ado/2007/08/dataservices/related/Page",
                               null));
        entry.setLinks(links);
    }

    /**
     * Accepts only PageContent. Null or any other type throws FeedBuildingException and leaves the
     * stored value unchanged.
     */
    public void addEntity(BaseEntity baseEntity) throws FeedBuildingException
    {
        if ( baseEntity == null )
        {
            throw new FeedBuildingException("Cannot use page content entry builder with a null entity.");
        }
        if ( baseEntity instanceof PageContent )
        {
            pageContent = (PageContent)baseEntity;
        }
        else
        {
            throw new FeedBuildingException("Unsupported base entity for page content entry builder.");
        }
    }

}
