/*
 * Wraps a stored page's identifiers and character set, together with separately supplied rendered
 * content, as ODataProperty values that JAXB marshals into an OData properties element in the
 * order PublicationId, PageId, Content, CharSet.
 */
package com.telmerex.webservices.odata.model.wrappers;

import com.telmerex.storage.PageContent;
import com.telmerex.webservices.odata.model.ODataProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "properties", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(propOrder = {"publicationId", "pageId", "content", "charSet"})
public class PageContentPropertyWrapper extends PropertyWrapper
{
    private ODataProperty publicationId;
    
    private ODataProperty pageId;
    
    private ODataProperty content;
    
    private ODataProperty charSet;
    
    // Used by JAXB, which needs a no-argument constructor; all four properties start null.
    public PageContentPropertyWrapper()
    {    	
    }
	
    // The Content element comes from the tcdlRenderedContent argument and not from pageContent, so
    // the caller supplies the body already rendered; pageContent itself provides only the ids and
    // the character set.
    public PageContentPropertyWrapper(PageContent pageContent, String tcdlRenderedContent)
	{
		publicationId = new ODataProperty(pageContent.getPublicationId());
		pageId = new ODataProperty(pageContent.getPageId());
		content = new ODataProperty(tcdlRenderedContent);
		charSet = new ODataProperty(pageContent.getCharSet());
	}

	@XmlElement(name = "PublicationId", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
	public ODataProperty getPublicationId()
	{
		return publicationId;
	}

	@XmlElement(name = "PageId", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
	public ODataProperty getPageId()
	{
		return pageId;
	}

    @XmlElement(name = "Content", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
	public ODataProperty getContent()
	{
		return content;
	}

    @XmlElement(name = "CharSet", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getCharSet()
	{
		return charSet;
	}

    public void setPublicationId(ODataProperty publicationId)
    {
        this.publicationId = publicationId;
    }

    public void setPageId(ODataProperty pageId)
    {
        this.pageId = pageId;
    }

    // Setters pair with the annotated getters so JAXB can fill an instance it creates itself.
    public void setContent(ODataProperty content)
    {
        this.content = content;
    }

    public void setCharSet(ODataProperty charSet)
    {
        this.charSet = charSet;
    }
}
