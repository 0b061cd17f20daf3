/*
 * Turns one stored CustomMetaValue into an OData entry addressed by its single numeric id.
 * addEntity keeps the value and buildContent wraps its properties. buildLinks adds an edit link
 * plus entry links to a Component, a Page and a Keyword, and buildMetaInfo sets the id, the title
 * from the key name, the category, the type and the build time. Both constructors only delegate to
 * the EntryBuilder constructors, and the second passes a base URL.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.CustomMetaValue;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.CustomMetaPropertyWrapper;

import java.util.ArrayList;
import java.util.List;

public class CustomMetaEntryBuilder extends EntryBuilder {
	
	private CustomMetaValue customMetaValue;
		
	public CustomMetaEntryBuilder()
	{
		super();
	}
	
	public CustomMetaEntryBuilder(String baseURL)
	{
		super(baseURL);
	}

	/**
	 * Null or non-CustomMetaValue input raises FeedBuildingException.
	 */
	@Override
	public void addEntity(BaseEntity entity) throws FeedBuildingException {
		if (entity == null)
		{
			throw new FeedBuildingException("Cannot use custom meta value entry builder with a null entity.");
		}
		else if (entity instanceof CustomMetaValue)
		{
			this.customMetaValue = (CustomMetaValue)entity;
		}
		else
		{
			throw new FeedBuildingException("Unsupported base entity for CustomMetaValue entry builder.");
		}		
	}

	@Override
	protected void buildContent() throws FeedBuildingException 
	{
		if (customMetaValue == null)
		{
			throw new FeedBuildingException("CustomMetaValue must be set prior to building the template entry content") ;
		}
		entry.setPropertyWrapper(new CustomMetaPropertyWrapper(customMetaValue));
	}

	@Override
	protected void buildLinks() 
	{
		List<ODataLink> links = new ArrayList<ODataLink>();
		// Every link uses the value's id. For id 7 the edit link targets CustomMetas(Id=7) and the
		// related links target CustomMetas(Id=7)/Component, /Page and /Keyword, each typed as a
		// single entry.
		links.add(this.constructLink("CustomMeta", null , 
				String.format("CustomMetas(Id=%d)", 
						customMetaValue.getCustomMetaValueId()),"edit", null));	
		
		// Component
		links.add(this.constructLink("Component","application/atom+xml;type=entry" , String.format("CustomMetas(Id=%d)/Component", 
				customMetaValue.getCustomMetaValueId()),"http://schemas.microsoft.com/ado/2007/08/dataservices/related/Component", null));	
		
		// Page
		links.add(this.constructLink("Page","application/atom+xml;type=entry" , String.format("CustomMetas(Id=%d)/Page", 
				customMetaValue.getCustomMetaValueId()),"http://schemas.microsoft.com/ado/2007/08/dataservices/related/Page", null));	
		
		// Keyword
		links.add(this.constructLink("Keyword","application/atom+xml;type=entry" , String.format("CustomMetas(Id=%d)/Keyword", 
				customMetaValue.getCustomMetaValueId()),"http://schemas.microsoft.com/ado/2007/08/dataservices/related/Keyword", null));		
		
		entry.setLinks(links);
	}

	@Override
	protected void buildMetaInfo() {
		// The id is the base URL followed by the same CustomMetas(Id=...) path that the edit link
		// uses.
		entry.setId(String.valueOf(this.getBaseURL() + String.format("CustomMetas(Id=%d)", 
				customMetaValue.getCustomMetaValueId())));
		// The title shows the metadata key name, not its value.
		entry.setTitle(new ODataProperty(customMetaValue.getKeyName()));
		entry.setAuthor(new ODataAuthor(""));
		entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.CustomMeta"));
		entry.setUpdated(java.util.Calendar.getInstance().getTime());
		entry.setEntryType(DefaultDataTypeBundle.CUSTOMMETAS);		
	}

}
