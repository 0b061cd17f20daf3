/*
 * Adds a page's path, URL and template id to the item metadata properties handled by
 * ItemMetaPropertyWrapper, each wrapped as an ODataProperty for JAXB marshalling.
 */
package com.telmerex.webservices.odata.model.wrappers;

import com.telmerex.storage.PageMeta;
import com.telmerex.webservices.odata.model.ODataProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder covers only the three properties declared here; JAXB writes the properties inherited
 * from the superclass before these.
 */
@XmlRootElement(name = "properties", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(propOrder = {"pagePath", "url", "templateId"})
public class PagePropertyWrapper extends ItemMetaPropertyWrapper
{
    private ODataProperty pagePath;

    private ODataProperty url;

    private ODataProperty templateId;

    // No-argument form for JAXB; the three page fields stay null until their setters run.
    public PagePropertyWrapper()
	{	
	}
	
	// The superclass constructor runs first with the same PageMeta, and then the page-specific
	// values are wrapped.
	public PagePropertyWrapper(PageMeta pageMeta)
	{
        super(pageMeta);

        // PagePath is filled from the page's file name.
        pagePath = new ODataProperty(pageMeta.getFileName());
        url = new ODataProperty(pageMeta.getUrl());
        templateId = new ODataProperty(pageMeta.getTemplateId());
	}
	
	@XmlElement(name = "PagePath", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getPagePath()
	{
		return pagePath;
	}

	@XmlElement(name = "Url", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getUrl()
	{
		return url;
	}

	@XmlElement(name = "TemplateId", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getTemplateId()
	{
		return templateId;
	}

    public void setPagePath(ODataProperty pagePath)
    {
        this.pagePath = pagePath;
    }

    public void setUrl(ODataProperty url)
    {
        this.url = url;
    }

    public void setTemplateId(ODataProperty templateId)
    {
        this.templateId = templateId;
    }
}
