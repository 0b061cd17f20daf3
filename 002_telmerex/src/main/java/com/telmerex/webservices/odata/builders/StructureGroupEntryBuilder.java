/*
 * Builds an OData Atom entry for one StructureGroup, keyed by id and publication id. addEntity
 * stores the group, and buildContent wraps it as properties. buildMetaInfo sets the id, title, an
 * empty author, the category and the build time, and buildLinks adds an edit link plus Pages,
 * Children and Parent links. buildMetaInfo and buildLinks read the group without a null check, so
 * addEntity has to succeed first.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.StructureGroup;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.StructureGroupPropertyWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A class responsible for building the result feeds for StructureGroup
 */
public class StructureGroupEntryBuilder extends EntryBuilder {

    /**
     * Null until addEntity succeeds.
     */
    private StructureGroup structureGroup;

    public StructureGroupEntryBuilder() {
        super();
    }

    public StructureGroupEntryBuilder(String baseURL) {
        super(baseURL);
    }

    @Override
    public void addEntity(BaseEntity entity) throws FeedBuildingException {
        // Null is rejected before the type test so each case gets its own message, and a failed
        // call leaves the earlier value in place.
        if( entity == null) {
            throw new FeedBuildingException( "Cannot use structure group entry builder with a null entity." );
        }
        
        if (entity instanceof StructureGroup) {
            this.structureGroup = (StructureGroup) entity;
        } else {
            throw new FeedBuildingException( "Unsupported base entity for structure group entry builder." );
        }
        
    }

    @Override
    protected void buildLinks() {
        String[] supportedLinks = new String[] { "Children", "Parent" };
        // The capacity comes to three, but four links are added (edit, Pages, Children, Parent),
        // so the list grows once.
        List<ODataLink> links = new ArrayList<ODataLink>(supportedLinks.length + 1);
        
        links.add(constructLink("StructureGroup", null, String.format("StructureGroups(Id=%d,PublicationId=%d)", this.structureGroup.getId(), this.structureGroup.getPublicationId()), "edit", null));
        // Pages is added ahead of the loop with a fixed feed type.
        links.add(constructLink("Pages", "application/atom+xml;type=feed", String.format("StructureGroups(Id=%d,PublicationId=%d)/Pages", this.structureGroup.getId(), this.structureGroup.getPublicationId()), "http://schemas.microsoft.com/ado/2007/08/dataservices/related/Page", null));

        for( String link : supportedLinks ) {
            // Parent names a single group and gets entry, while Children is a collection and gets
            // feed.
            String type = "application/atom+xml;type=" + (( link.equals( "Parent" ) ) ? "entry" : "feed");
            
            links.add(constructLink(link, type, String.format("StructureGroups(Id=%d,PublicationId=%d)/" + link, this.structureGroup.getId(), this.structureGroup.getPublicationId()), "http://schemas.microsoft.com/ado/2007/08/dataservices/related/" + link, null));
        }
        
        this.entry.setLinks(links);
    }

    @Override
    protected void buildContent() throws FeedBuildingException {
        if (this.structureGroup != null) {
            this.entry.setPropertyWrapper(new StructureGroupPropertyWrapper(this.structureGroup));
        } else {
            throw new FeedBuildingException("StructureGroup must be set prior to building the entry content");
        }
        
    }

    @Override
    protected void buildMetaInfo() {
        // The key order here is PublicationId then Id, while the links use Id then PublicationId.
        // For group 7 in publication 1 the id ends in StructureGroups(PublicationId=1,Id=7), but
        // the edit href is StructureGroups(Id=7,PublicationId=1).
        this.entry.setId(String.valueOf(this.getBaseURL() + String.format("StructureGroups(PublicationId=%d,Id=%d)", structureGroup.getPublicationId(), structureGroup.getId())));
        this.entry.setTitle(new ODataProperty(this.structureGroup.getTitle()));
        this.entry.setAuthor(new ODataAuthor(""));
        this.entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.StructureGroup"));
        // The updated date is the build time, not a stored date.
        this.entry.setUpdated(Calendar.getInstance().getTime());
        
        this.entry.setEntryType(ODataInputElementType.STRUCTUREGROUPS);
    }
}
