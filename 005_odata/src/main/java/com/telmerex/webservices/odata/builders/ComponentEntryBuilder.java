/*
 * Turns one stored ComponentMeta into an OData entry. addEntity keeps the entity. buildMetaInfo
 * takes the id, title, author and updated time from it, buildContent wraps its properties, and
 * buildLinks adds an edit link plus four related-resource links. Unlike the binary builders, which
 * stamp the current time, this builder uses the component's stored modification date as the
 * updated value and its trustee as the author.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.ComponentMeta;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.ComponentPropertyWrapper;

import java.util.ArrayList;
import java.util.List;

public class ComponentEntryBuilder extends EntryBuilder {
	
	private ComponentMeta componentMeta;
		
	@Override
	protected void buildMetaInfo() {
		entry.setId(getBaseURL() + String.format("Components(ItemId=%d,PublicationId=%d)", 
				this.componentMeta.getItemId(), this.componentMeta.getPublicationId()));
		entry.setTitle(new ODataProperty(this.componentMeta.getTitle()));
		entry.setAuthor(new ODataAuthor(this.componentMeta.getTrustee()));
		entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.Component"));
		entry.setUpdated(this.componentMeta.getModificationDate());
		entry.setEntryType(DefaultDataTypeBundle.COMPONENTS);
	}

	@Override
	protected void buildContent() throws FeedBuildingException {
		if (this.componentMeta == null)
		{
			throw new FeedBuildingException("Component must be set prior to building the structure group entry content") ;
		}
		entry.setPropertyWrapper(new ComponentPropertyWrapper(componentMeta));
	}

	@Override
	protected void buildLinks() 
	{
		// A capacity of five matches the edit link plus the four related links added below.
		List<ODataLink> links = new ArrayList<ODataLink>(5);
		links.add(this.constructLink("Component", null, 
				String.format("Components(ItemId=%d,PublicationId=%d)", 
						this.componentMeta.getItemId(),
						this.componentMeta.getPublicationId()),
				"edit", null));
		
		// A name ending in s is typed as a feed and any other name as an entry, so Schema becomes
		// type=entry while ComponentPresentations, Keywords and CustomMetas become type=feed. Each
		// name is appended to both the path and the relation. For component 5 in publication 2,
		// Keywords targets Components(ItemId=5,PublicationId=2)/Keywords.
		String[] supportedLinks = {"Schema", "ComponentPresentations", "Keywords", "CustomMetas"};
		for (String linkToAdd : supportedLinks)
		{
			links.add(
					this.constructLink(linkToAdd,"application/atom+xml;type=" + (linkToAdd.endsWith("s") ? "feed" : "entry"),
							String.format("Components(ItemId=%d,PublicationId=%d)/" + linkToAdd, 
							this.componentMeta.getItemId(),
							this.componentMeta.getPublicationId()),
					"http://schemas.microsoft.com/ado/2007/08/dataservices/related/" + linkToAdd, null));
		}
		entry.setLinks(links);
	}

	/**
	 * Null or non-ComponentMeta input raises FeedBuildingException.
	 */
	@Override
	public void addEntity(BaseEntity entity) throws FeedBuildingException {
		if (entity == null)
		{
			throw new FeedBuildingException("Cannot use component entry builder with a null entity.");
		}
		else if (entity instanceof ComponentMeta)
		{
			this.componentMeta = (ComponentMeta)entity;
		}
		else
		{
			throw new FeedBuildingException("Unsupported base entity for component entry builder.");
		}		
	}
}
