/*
 * Wraps a stored schema's publication id, schema id and title as ODataProperty values that JAXB
 * writes into an OData properties element, in the order PublicationId, SchemaId, Title.
 */
package com.telmerex.webservices.odata.model.wrappers;

import com.telmerex.storage.Schema;
import com.telmerex.webservices.odata.model.ODataProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root element sits in the metadata namespace and its children in the data-services namespace;
 * propOrder names the three mapped properties and must grow with any new getter and setter pair.
 */
@XmlRootElement(name = "properties", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(propOrder = {"publicationId", "schemaId", "title"})
public class SchemaPropertyWrapper extends PropertyWrapper
{
    private ODataProperty publicationId;
    
    private ODataProperty schemaId;
    
    private ODataProperty title;
    
    // Kept for JAXB, which instantiates the class without arguments and then calls the setters.
    public SchemaPropertyWrapper()
    {    	
    }
    
    // Reads the three values from the schema once, at construction; the schema must not be null.
    public SchemaPropertyWrapper(Schema schema)
	{
        this.publicationId = new ODataProperty(schema.getPublicationId());
        this.schemaId = new ODataProperty(schema.getSchemaId());
        this.title = new ODataProperty(schema.getTitle());
	}

	@XmlElement(name = "PublicationId", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
	public ODataProperty getPublicationId()
	{
		return publicationId;
	}

	@XmlElement(name = "SchemaId", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getSchemaId()
	{
		return schemaId;
	}

	@XmlElement(name = "Title", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getTitle()
	{
		return title;
	}

    public void setPublicationId(ODataProperty publicationId)
    {
        this.publicationId = publicationId;
    }

    public void setSchemaId(ODataProperty schemaId)
    {
        this.schemaId = schemaId;
    }

    public void setTitle(ODataProperty title)
    {
        this.title = title;
    }
}
