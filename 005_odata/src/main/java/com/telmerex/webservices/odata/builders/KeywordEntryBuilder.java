/*
 * Builds an OData Atom entry for a single Keyword. addEntity stores the keyword, and the three
 * protected build steps fill the inherited entry with links, property content and metadata. Every
 * link path and the entry id use the composite key Id, TaxonomyId and PublicationId. Only
 * buildContent checks that a keyword was stored; buildLinks and buildMetaInfo read it directly, so
 * addEntity has to run before any of them.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.Keyword;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.KeywordPropertyWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class KeywordEntryBuilder extends EntryBuilder
{
    /**
     * Relies on EntryBuilder's no-argument constructor for the base URL.
     */
    public KeywordEntryBuilder()
    {
    }

    public KeywordEntryBuilder(String baseURL)
    {
        super(baseURL);
    }

    /**
     * Null until addEntity stores a Keyword; a later successful call replaces it.
     */
    private Keyword keyword;

    /**
     * Accepts only a Keyword. Null and any other BaseEntity type throw FeedBuildingException and
     * leave the stored keyword unchanged.
     */
    public void addEntity(BaseEntity baseEntity) throws FeedBuildingException
    {
        if ( baseEntity == null )
        {
            throw new FeedBuildingException("Cannot use keyword entry builder with a null entity.");
        }
        if ( baseEntity instanceof Keyword )
        {
            keyword = (Keyword)baseEntity;
        }
        else
        {
            throw new FeedBuildingException("Unsupported base entity for keyword entry builder.");
        }
    }

    protected void buildLinks()
    {
        List<ODataLink> links = new ArrayList<>(4);

        // This is the self link, with relation edit and no media type. For example, Id 5,
        // TaxonomyId 2 and PublicationId 3 give Keywords(Id=5,TaxonomyId=2,PublicationId=3).
        links.add(constructLink("Keyword",
                               null,
                               String.format("Keywords(Id=%d,TaxonomyId=%d,PublicationId=%d)", keyword.getId(), keyword.getTaxonomyId(), keyword.getPublicationId()),
                               "edit",
                               null));
        // Parent leads to a single keyword, so it is typed as an entry; Components, Children and
        // Pages are typed as feeds. Each path is the self path plus /name, and each relation ends
        // with the same name.
        for ( String linkName : new String[] {"Components", "Children", "Pages", "Parent"} )
        {
            links.add(constructLink(linkName,
                                    "application/atom+xml;type=" + (linkName.equals("Parent") ? "entry" : "feed"),
                                    String.format("Keywords(Id=%d,TaxonomyId=%d,PublicationId=%d)/"+linkName, keyword.getId(), keyword.getTaxonomyId(), keyword.getPublicationId()),
                                    "http://schemas.microsoft.com/ado/2007/08/dataservices/related/"+linkName,
                                    null));
        }
        entry.setLinks(links);
    }

    protected void buildContent() throws FeedBuildingException
    {
        if ( keyword != null )
        {
            entry.setPropertyWrapper(new KeywordPropertyWrapper(keyword));
        }
        else
        {
            throw new FeedBuildingException("Keyword must be set prior to building the entry content");
        }
    }

    protected void buildMetaInfo()
    {
        // The base URL is joined to the self path with nothing in between, so any separator has to
        // be part of the base URL.
        entry.setId(getBaseURL() + String.format("Keywords(Id=%d,TaxonomyId=%d,PublicationId=%d)", keyword.getId(), keyword.getTaxonomyId(), keyword.getPublicationId()));
        entry.setTitle(new ODataProperty(keyword.getName()));
        // No author is stored for keywords, so an empty name is used. The updated time is when the
        // entry is built, not a stored date.
        entry.setAuthor(new ODataAuthor(""));
        entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.Keyword"));
        entry.setUpdated(Calendar.getInstance().getTime());
        entry.setEntryType(DefaultDataTypeBundle.KEYWORDS);
    }


}
