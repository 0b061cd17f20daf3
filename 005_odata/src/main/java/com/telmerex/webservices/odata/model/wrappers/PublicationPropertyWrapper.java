/*
 * Exposes a publication's id, title and key, along with the paths and URLs for its publication and
 * multimedia locations, as ODataProperty values for an OData properties element. The publication
 * constructor copies all seven values in one pass, while the no-argument constructor and the
 * setters let JAXB create and fill an instance itself. Every getter is annotated, so all seven
 * fields reach the XML in the order Id, Title, Key, PublicationPath, PublicationUrl,
 * MultimediaPath, MultimediaUrl.
 */
package com.telmerex.webservices.odata.model.wrappers;

import com.telmerex.storage.Publication;
import com.telmerex.webservices.odata.model.ODataProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root element uses the metadata namespace and each child the data-services namespace; because
 * PUBLIC_MEMBER binds every public getter and setter pair, any new pair must also be listed in
 * propOrder or JAXB rejects the class.
 */
@XmlRootElement(name = "properties", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(propOrder = {"id", "title", "key", "publicationPath", "publicationUrl", "multimediaPath", "multimediaUrl"})
public class PublicationPropertyWrapper extends PropertyWrapper
{
	private ODataProperty id;
	
	private ODataProperty title;
	
	private ODataProperty key;
	
	private ODataProperty publicationPath;
	
	private ODataProperty publicationUrl;
	
	private ODataProperty multimediaPath;
	
	private ODataProperty multimediaUrl;
	
	// JAXB creates instances through this constructor; every field starts null until a setter
	// runs.
	public PublicationPropertyWrapper()
	{	
	}
	
	// Each value is passed straight to its own ODataProperty with no conversion or defaulting
	// here, and the publication must not be null because every line dereferences it.
	public PublicationPropertyWrapper(Publication publication)
	{
		id = new ODataProperty(publication.getId());		
		title = new ODataProperty(publication.getTitle());		
		key = new ODataProperty(publication.getKey());		
		publicationPath = new ODataProperty(publication.getPublicationPath());		
		publicationUrl = new ODataProperty(publication.getPublicationUrl());		
		multimediaPath = new ODataProperty(publication.getMultimediaPath());		
		multimediaUrl = new ODataProperty(publication.getMultimediaUrl());		
	}

	@XmlElement(name = "Id", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
	public ODataProperty getId()
	{
		return id;
	}
	
	@XmlElement(name = "Title", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
	public ODataProperty getTitle()
	{
		return title;
	}

	@XmlElement(name = "Key", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
	public ODataProperty getKey()
	{
		return key;
	}

	@XmlElement(name = "PublicationPath", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
	public ODataProperty getPublicationPath()
	{
		return publicationPath;
	}

	@XmlElement(name = "PublicationUrl", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
	public ODataProperty getPublicationUrl()
	{
		return publicationUrl;
	}

	@XmlElement(name = "MultimediaPath", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
	public ODataProperty getMultimediaPath()
	{
		return multimediaPath;
	}

	@XmlElement(name = "MultimediaUrl", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
	public ODataProperty getMultimediaUrl()
	{
		return multimediaUrl;
	}

    public void setId(ODataProperty id)
    {
        this.id = id;
    }

    public void setTitle(ODataProperty title)
    {
        this.title = title;
    }

    public void setKey(ODataProperty key)
    {
        this.key = key;
    }
    
    public void setPublicationPath(ODataProperty publicationPath)
    {
        this.publicationPath = publicationPath;
    }
    
    public void setPublicationUrl(ODataProperty publicationUrl)
    {
        this.publicationUrl = publicationUrl;
    }
    
    public void setMultimediaPath(ODataProperty multimediaPath)
    {
        this.multimediaPath = multimediaPath;
    }
    
    public void setMultimediaUrl(ODataProperty multimediaUrl)
    {
        this.multimediaUrl = multimediaUrl;
    }
}
