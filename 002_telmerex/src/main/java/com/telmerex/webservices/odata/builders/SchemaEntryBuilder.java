/*
 * Builds an OData Atom entry for one Schema, keyed by schema id and publication id. addEntity
 * stores the schema, and buildContent checks for it and wraps it as properties. buildMetaInfo sets
 * the id, title, an empty author, the category and the build time, and buildLinks adds an edit
 * link and a Components feed. Only buildContent guards against a missing schema, so addEntity must
 * succeed before the other two steps.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.Schema;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.SchemaPropertyWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SchemaEntryBuilder extends EntryBuilder {

    private Schema schema;

    @Override
    public void addEntity(BaseEntity entity) throws FeedBuildingException {
        // One message covers both null and wrong types, and on failure the field keeps its earlier
        // value.
        if( entity == null || !(entity instanceof Schema) ) {
            throw new FeedBuildingException("Unsupported base entity for Schema entry builder.");
        }
        this.schema = (Schema)entity;
    }

    @Override
    protected void buildLinks() {
        List<ODataLink> links = new ArrayList<ODataLink>();
        // For schema 8 in publication 2 the edit href is Schemas(SchemaId=8,PublicationId=2), and
        // the entry id is the base URL followed by the same text.
        links.add( constructLink( "Schema", null, String.format("Schemas(SchemaId=%d,PublicationId=%d)", this.schema.getSchemaId(), this.schema.getPublicationId()), "edit", null ) );
        // Components under a schema form a collection, so this link uses type=feed.
        links.add( constructLink( "Components", "application/atom+xml;type=feed", String.format("Schemas(SchemaId=%d,PublicationId=%d)/Components", this.schema.getSchemaId(), this.schema.getPublicationId()), "http://schemas.microsoft.com/ado/2007/08/dataservices/related/Components", null ) );
        
        this.entry.setLinks( links );
    }

    @Override
    protected void buildContent() throws FeedBuildingException {
        if(this.schema == null) {
            throw new FeedBuildingException("Schema must be set prior to building the structure group entry content");
        }
        
        this.entry.setPropertyWrapper(new SchemaPropertyWrapper(this.schema));
    }

    @Override
    protected void buildMetaInfo() {
        this.entry.setId(getBaseURL() + String.format("Schemas(SchemaId=%d,PublicationId=%d)", this.schema.getSchemaId(), this.schema.getPublicationId()));
        this.entry.setTitle(new ODataProperty(this.schema.getTitle()));
        this.entry.setAuthor(new ODataAuthor(""));
        this.entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.Schema"));
        // The updated date is the build time, not a stored date.
        this.entry.setUpdated(Calendar.getInstance().getTime());

        this.entry.setEntryType(ODataInputElementType.SCHEMAS);

    }

}
