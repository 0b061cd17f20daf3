/*
 * Builds an OData Atom entry for one structure group, keyed by Id and PublicationId. addEntity
 * stores the StructureGroup. buildLinks adds a self link, a Pages feed, and Children and Parent
 * links; buildContent wraps the group as properties; buildMetaInfo sets id, title, category and
 * type. Only buildContent checks that a group was stored, so addEntity must run before the other
 * build steps.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.StructureGroup;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.StructureGroupPropertyWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StructureGroupEntryBuilder extends EntryBuilder
{
    /**
     * Relies on EntryBuilder's no-argument constructor for the base URL.
     */
    public StructureGroupEntryBuilder()
    {
    }

    public StructureGroupEntryBuilder(String baseURL)
    {
        super(baseURL);
    }

    /**
     * Null until addEntity stores a StructureGroup.
     */
    private StructureGroup structureGroup;

    /**
     * Accepts only a StructureGroup. Null and other types throw FeedBuildingException and leave
     * the stored group unchanged.
     */
    public void addEntity(BaseEntity baseEntity) throws FeedBuildingException
    {
        if ( baseEntity == null )
        {
            throw new FeedBuildingException("Cannot use structure group entry builder with a null entity.");
        }
        if ( baseEntity instanceof StructureGroup )
        {
            structureGroup = (StructureGroup)baseEntity;
        }
        else
        {
            throw new FeedBuildingException("Unsupported base entity for structure group entry builder.");
        }
    }

    protected void buildLinks()
    {
        // Only these two names go through the loop below. Pages is added separately with a fixed
        // feed type.
        String[] supportedLinks = new String[] {"Children", "Parent"};
        List<ODataLink> links = new ArrayList<ODataLink>(supportedLinks.length + 1);

        links.add(constructLink("StructureGroup",
                               null,
                               String.format("StructureGroups(Id=%d,PublicationId=%d)", structureGroup.getId(), structureGroup.getPublicationId()),
                               "edit",
                               null));
        links.add(constructLink("Pages",
                                "application/atom+xml;type=feed",
                                String.format("StructureGroups(Id=%d,PublicationId=%d)/Pages", structureGroup.getId(), structureGroup.getPublicationId()),
                                "http://schemas.microsoft.com/ado/2007/08/dataservices/related/Pages",
                                null));
        // Parent leads to a single group, so it is typed as an entry; Children is a feed. For
        // example, Id 4 in publication 9 gives StructureGroups(Id=4,PublicationId=9)/Parent.
        for ( String linkName : supportedLinks )
        {
            links.add(constructLink(linkName,
                    "application/atom+xml;type=" + (linkName.equals("Parent") ? "entry" : "feed"),
                    String.format("StructureGroups(Id=%d,PublicationId=%d)/"+linkName, structureGroup.getId(), structureGroup.getPublicationId()),
                    "http://schemas.microsoft.com/ado/2007/08/dataservices/related/"+linkName,
                    null));
        }
        entry.setLinks(links);
    }

    protected void buildContent() throws FeedBuildingException
    {
        if ( structureGroup != null )
        {
            entry.setPropertyWrapper(new StructureGroupPropertyWrapper(structureGroup));
        }
        else
        {
            throw new FeedBuildingException("StructureGroup must be set prior to building the entry content");
        }
    }

    protected void buildMetaInfo()
    {
        // The id names PublicationId first and Id second, for example
        // StructureGroups(PublicationId=9,Id=4). String.valueOf returns the already concatenated
        // string unchanged.
        entry.setId(String.valueOf (getBaseURL() + String.format("StructureGroups(PublicationId=%d,Id=%d)", structureGroup.getPublicationId(), structureGroup.getId())));
        entry.setTitle(new ODataProperty(structureGroup.getTitle()));
        // No author is stored; the updated time is when the entry is built.
        entry.setAuthor(new ODataAuthor(""));
        entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.StructureGroup"));
        entry.setUpdated(Calendar.getInstance().getTime());
        entry.setEntryType(DefaultDataTypeBundle.STRUCTUREGROUPS);
    }
}
