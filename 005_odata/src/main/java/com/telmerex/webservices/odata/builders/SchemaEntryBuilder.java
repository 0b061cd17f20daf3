/*
 * Builds an OData Atom entry for one schema, keyed by SchemaId and PublicationId. addEntity stores
 * the Schema. buildLinks adds a self link and a feed of the schema's components, buildContent
 * wraps the schema as properties, and buildMetaInfo sets id, title, category and type. Only
 * buildContent checks for a stored schema, so addEntity has to run before buildLinks and
 * buildMetaInfo.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.Schema;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.SchemaPropertyWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SchemaEntryBuilder extends EntryBuilder
{
    /**
     * Null until addEntity succeeds.
     */
    private Schema schema;

    public void addEntity(BaseEntity baseEntity) throws FeedBuildingException
    {
        // A single test rejects both null and wrong types, since instanceof is false for null.
        if ( baseEntity == null || !( baseEntity instanceof Schema) )
        {
            throw new FeedBuildingException("Unsupported base entity for Schema entry builder.");
        }
        schema = (Schema)baseEntity;
    }

    protected void buildLinks()
    {
        List<ODataLink> links = new ArrayList<ODataLink>();

        // For example, SchemaId 12 in publication 3 gives Schemas(SchemaId=12,PublicationId=3),
        // and the Components link appends /Components with a feed type.
        links.add(constructLink("Schema",
                               null,
                               String.format("Schemas(SchemaId=%d,PublicationId=%d)", schema.getSchemaId(), schema.getPublicationId()),
                               "edit",
                               null));
        links.add(constructLink("Components",
                               "application/atom+xml;type=feed",
                               String.format("Schemas(SchemaId=%d,PublicationId=%d)/Components", schema.getSchemaId(), schema.getPublicationId()),
                               "http://schemas.microsoft.com/ado/2007/08/dataservices/related/Components",
                               null));
        entry.setLinks(links);
    }

    protected void buildContent() throws FeedBuildingException
    {
        if ( schema != null )
        {
            entry.setPropertyWrapper(new SchemaPropertyWrapper(schema));
        }
        else
        {
            throw new FeedBuildingException("Schema must be set prior to building the structure group entry content");
        }
    }

    protected void buildMetaInfo()
    {
        // The id is the base URL followed by the same path as the self link. The author is empty
        // and the updated time is the current time.
        entry.setId(getBaseURL()+String.format("Schemas(SchemaId=%d,PublicationId=%d)", schema.getSchemaId(), schema.getPublicationId()));
        entry.setTitle(new ODataProperty(schema.getTitle()));
        entry.setAuthor(new ODataAuthor(""));
        entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.Schema"));
        entry.setUpdated(Calendar.getInstance().getTime());
        entry.setEntryType(DefaultDataTypeBundle.SCHEMAS);
    }

}
