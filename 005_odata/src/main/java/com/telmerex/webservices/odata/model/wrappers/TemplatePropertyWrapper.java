/*
 * Adds a template's priority and output format to the item metadata properties handled by
 * ItemMetaPropertyWrapper, wrapped as ODataProperty values that JAXB marshals after the inherited
 * ones.
 */
package com.telmerex.webservices.odata.model.wrappers;

import com.telmerex.storage.TemplateMeta;
import com.telmerex.webservices.odata.model.ODataProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "properties", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(propOrder = {"templatePriority", "outputFormat"})
public class TemplatePropertyWrapper extends ItemMetaPropertyWrapper
{
	private ODataProperty templatePriority;

	private ODataProperty outputFormat;

	// For JAXB; both template fields start null.
	public TemplatePropertyWrapper()
	{	
	}
	
	// The superclass constructor receives the same TemplateMeta first.
	public TemplatePropertyWrapper(TemplateMeta template)
	{
        super(template);

        // The priority is unboxed with intValue before wrapping, so the stored property holds an
        // int; a null priority throws a NullPointerException here.
        templatePriority = new ODataProperty(template.getPriority().intValue());
        outputFormat = new ODataProperty(template.getOutputFormat());
	}
	
	@XmlElement(name = "TemplatePriority", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
	public ODataProperty getTemplatePriority()
	{
		return templatePriority;
	}

	@XmlElement(name = "OutputFormat", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
	public ODataProperty getOutputFormat()
	{
		return outputFormat;
	}
	
    public void setTemplatePriority(ODataProperty templatePriority)
    {
        this.templatePriority = templatePriority;
    }
    
    public void setOutputFormat(ODataProperty outputFormat)
    {
        this.outputFormat = outputFormat;
    }
}
