/*
 * Builds an OData Atom entry for one Publication, keyed by its single numeric id. addEntity
 * accepts only a Publication and stores it. buildContent wraps it as properties; buildMetaInfo
 * sets the id, title, an empty author, the category and the build time; buildLinks adds an edit
 * link plus one feed link per child collection. buildMetaInfo and buildLinks read the stored
 * publication without a null check, so addEntity must succeed first.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.Publication;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.PublicationPropertyWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PublicationEntryBuilder extends EntryBuilder {

    private Publication publicationMeta;

    @Override
    public void addEntity(BaseEntity entity) throws FeedBuildingException {
        // A single condition covers both null and wrong types with one message, and on failure the
        // field keeps its earlier value.
        if( entity == null || !(entity instanceof Publication) ) {
            throw new FeedBuildingException("Unsupported base entity for component entry builder.");
        }
        this.publicationMeta = (Publication)entity;
    }

    @Override
    protected void buildLinks() {
        // Capacity twelve is the edit link plus the eleven collection names below.
        List<ODataLink> links = new ArrayList<ODataLink>(12);
        links.add( constructLink( "Publication", null, String.format("Publications(%d)", this.publicationMeta.getId()), "edit", null ) );
        
        // Each of these names is a collection, so each link gets type=feed. For publication 4 the
        // Pages href is Publications(4)/Pages.
        String[] supportedLinks = new String[] { "Schemas", "ComponentPresentations", "Keywords", "Binaries", "BinaryVariants", "Components", "CustomMetas", "Pages", "PageContents", "StructureGroups", "Templates" };
        for( String link : supportedLinks ) {
            links.add( constructLink( link, "application/atom+xml;type=feed", String.format("Publications(%d)/" + link, this.publicationMeta.getId()), "http://schemas.microsoft.com/ado/2007/08/dataservices/related/"
                + link, null ) );
        }
        
        this.entry.setLinks( links );
    }

    @Override
    protected void buildContent() throws FeedBuildingException {
        if(this.publicationMeta != null) {
            this.entry.setPropertyWrapper(new PublicationPropertyWrapper(this.publicationMeta));
        } else {
            throw new FeedBuildingException("Publication must be set prior to building the structure group entry content");
        }
        
    }

    @Override
    protected void buildMetaInfo() {
        this.entry.setId(getBaseURL() + String.format("Publications(%d)", this.publicationMeta.getId()));
        this.entry.setTitle(new ODataProperty(this.publicationMeta.getTitle()));
        this.entry.setAuthor(new ODataAuthor(""));
        this.entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.Publication"));
        // The updated date is the build time, not a stored date.
        this.entry.setUpdated(Calendar.getInstance().getTime());
        
        this.entry.setEntryType(ODataInputElementType.PUBLICATIONS);
    }

}
