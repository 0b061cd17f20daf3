/*
 * Builds an OData Atom entry for one publication, addressed by its single id as Publications(n).
 * addEntity stores the Publication. buildLinks adds a self link and a feed link for each related
 * collection, buildContent wraps the entity as properties, and buildMetaInfo sets id, title,
 * category and type. buildLinks and buildMetaInfo read the stored publication without checking it,
 * so addEntity must run first.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.Publication;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.PublicationPropertyWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PublicationEntryBuilder extends EntryBuilder
{

    /**
     * Null until addEntity stores a Publication.
     */
    private Publication publicationMeta;

    public void addEntity(BaseEntity baseEntity) throws FeedBuildingException
    {
        // One test covers both null and wrong types, because instanceof is false for null; both
        // cases throw the same message.
        if ( baseEntity == null || !( baseEntity instanceof Publication) )
        {
            throw new FeedBuildingException("Unsupported base entity for component entry builder.");
        }
        publicationMeta = (Publication)baseEntity;
    }

    protected void buildLinks()
    {
        // Twelve slots: the self link plus the eleven collection names.
        List<ODataLink> links = new ArrayList<ODataLink>(12);

        // For example, id 7 gives the path Publications(7) with relation edit.
        links.add(constructLink("Publication",
                               null,
                               String.format("Publications(%d)", this.publicationMeta.getId()),
                               "edit",
                               null));

        // All eleven names are collections, so every one of these links is typed as a feed and
        // none as an entry.
        for ( String linkName : new String[] {"Schemas", "ComponentPresentations", "Keywords", "Binaries", "BinaryVariants", "Components", "CustomMetas", "Pages", "PageContents", "StructureGroups", "Templates"} )
        {
            links.add(constructLink(linkName,
                                    "application/atom+xml;type=feed",
                                    String.format("Publications(%d)/"+linkName, publicationMeta.getId()),
                                    "http://schemas.microsoft.com/ado/2007/08/dataservices/related/"+linkName,
                                    null));
        }
        entry.setLinks(links);
    }

    protected void buildContent() throws FeedBuildingException
    {
        if ( publicationMeta != null )
        {
            entry.setPropertyWrapper(new PublicationPropertyWrapper(publicationMeta));
        }
        else
        {
            throw new FeedBuildingException("Publication must be set prior to building the structure group entry content");
        }
    }

    protected void buildMetaInfo()
    {
        entry.setId(getBaseURL()+String.format("Publications(%d)", publicationMeta.getId()));
        entry.setTitle(new ODataProperty(publicationMeta.getTitle()));
        // No author is stored; the updated time is when the entry is built.
        entry.setAuthor(new ODataAuthor(""));
        entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.Publication"));
        entry.setUpdated(Calendar.getInstance().getTime());
        entry.setEntryType(DefaultDataTypeBundle.PUBLICATIONS);
    }
}
