/*
 * Turns one Keyword into an OData Atom entry. addEntity checks the type and stores the keyword,
 * then the three build steps fill the inherited entry with its id and title, its property wrapper
 * and its navigation links. Only buildContent checks that a keyword was stored; buildMetaInfo and
 * buildLinks read it directly, so addEntity must succeed before either of them runs. Every key is
 * the composite of id, taxonomy id and publication id.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.Keyword;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.KeywordPropertyWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class KeywordEntryBuilder extends EntryBuilder {

    /**
     * Set only by addEntity and null until then.
     */
    private Keyword keyword;

    public KeywordEntryBuilder() {
        super();
    }

    public KeywordEntryBuilder(String baseURL) {
        super(baseURL);
    }

    @Override
    public void addEntity(BaseEntity entity) throws FeedBuildingException {
        // Null is rejected before the type test so each case gets its own message. A failed call
        // throws before the assignment, so it leaves any keyword stored earlier in place.
        if( entity == null) {
            throw new FeedBuildingException( "Cannot use keyword entry builder with a null entity." );
        }
        
        if (entity instanceof Keyword) {
            this.keyword = (Keyword)entity;
        } else {
            throw new FeedBuildingException( "Unsupported base entity for keyword entry builder." );
        }
    }

    @Override
    protected void buildLinks() {
        List<ODataLink> links = new ArrayList<ODataLink>(4);
        
        // The edit link is relative: for id 5, taxonomy 2 and publication 1 the href is
        // Keywords(Id=5,TaxonomyId=2,PublicationId=1).
        links.add(constructLink("Keyword", null, String.format("Keywords(Id=%d,TaxonomyId=%d,PublicationId=%d)", keyword.getId(), keyword.getTaxonomyId(), keyword.getPublicationId()), "edit", null));

        // Parent names a single keyword and gets type=entry, while the other three are collections
        // and get type=feed. The list ends with five links, one more than the initial capacity of
        // four, so ArrayList grows once.
        for (String linkName : new String[] { "Components", "Children", "Pages", "Parent" }) {
            links.add(constructLink(linkName, "application/atom+xml;type=" + (linkName.equals("Parent") ? "entry" : "feed"), String.format("Keywords(Id=%d,TaxonomyId=%d,PublicationId=%d)/%s", keyword.getId(), keyword.getTaxonomyId(), keyword.getPublicationId(), linkName), "http://schemas.microsoft.com/ado/2007/08/dataservices/related/" + linkName, null));
        }

        this.entry.setLinks(links);
    }

    @Override
    protected void buildContent() throws FeedBuildingException {
        if (this.keyword != null) {
            this.entry.setPropertyWrapper(new KeywordPropertyWrapper(this.keyword));
        } else {
            throw new FeedBuildingException("Keyword must be set prior to building the entry content");
        }

    }
    

    @Override
    protected void buildMetaInfo() {
        this.entry.setId(getBaseURL() + String.format("Keywords(Id=%d,TaxonomyId=%d,PublicationId=%d)", keyword.getId(), keyword.getTaxonomyId(), keyword.getPublicationId()));
        this.entry.setTitle(new ODataProperty(keyword.getName()));
        this.entry.setAuthor(new ODataAuthor(""));
        this.entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.Keyword"));
        // The updated date is the moment of building, not a date stored on the keyword.
        this.entry.setUpdated(Calendar.getInstance().getTime());
        
        this.entry.setEntryType(ODataInputElementType.KEYWORDS);
    }
}
