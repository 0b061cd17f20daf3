/*
 * Turns one stored BinaryMeta into an OData entry keyed by its item id, used as BinaryId, and its
 * publication id. addEntity keeps the entity. buildLinks adds the edit link and a feed link to its
 * BinaryVariants, buildContent wraps the properties, and buildMetaInfo sets the id, category, type
 * and build time. Call addEntity first, because every build method reads the stored entity.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.wrappers.BinaryPropertyWrapper;
import com.telmerex.webservices.odata.resolver.BinariesResolver;

import java.util.ArrayList;
import java.util.List;

public class BinaryMetaEntryBuilder extends EntryBuilder
{
	/**
	 * Pairs the Binaries element name with BinariesResolver and the other flags passed to
	 * ODataInputElementType.
	 */
	public static final ODataInputElementType BINARIES = new ODataInputElementType("Binaries", BinariesResolver.class,true, "CD_CORE");
		
	private BinaryMeta binaryMeta;
	
	@Override
	public void addEntity(BaseEntity entity) throws FeedBuildingException 
	{
		if (entity == null)
		{
			throw new FeedBuildingException("base entity is null"); 
		}
		else if (entity instanceof BinaryMeta)
		{
			this.binaryMeta = (BinaryMeta)entity;
		}
		else
		{
			throw new FeedBuildingException("Unsupported base entity for BinaryMeta entry builder.");
		}		
	}
	
	@Override
	protected void buildLinks() 
	{
		List<ODataLink> links = new ArrayList<ODataLink>();
		// The entity's item id fills the BinaryId key. For item 40 in publication 2 the links
		// target Binaries(BinaryId=40,PublicationId=2) and the same path with /BinaryVariants, and
		// the second link is typed as a feed.
		links.add(this.constructLink("Binary", null , String.format("Binaries(BinaryId=%d,PublicationId=%d)", 
				binaryMeta.getItemId(), binaryMeta.getPublicationId()),"edit", null));
		
		links.add(this.constructLink("BinaryVariants","application/atom+xml;type=feed", String.format("Binaries(BinaryId=%d,PublicationId=%d)/BinaryVariants", 
		binaryMeta.getItemId(), binaryMeta.getPublicationId()),"http://schemas.microsoft.com/ado/2007/08/dataservices/related/BinaryVariants", null));
				
		entry.setLinks(links);
	}

	@Override
	protected void buildContent() throws FeedBuildingException 
	{
		if (binaryMeta == null)
		{
			throw new FeedBuildingException("Binary must be set prior to building the structure group entry content") ;
		}
		// buildContent fails with FeedBuildingException if addEntity never stored a BinaryMeta.
		entry.setPropertyWrapper(new BinaryPropertyWrapper(binaryMeta));
	}

	@Override
	protected void buildMetaInfo() 
	{
		// The id puts the base URL in front of the same key path that the edit link uses.
		entry.setId(String.valueOf(this.getBaseURL() + String.format("Binaries(BinaryId=%d,PublicationId=%d)", 
				binaryMeta.getItemId(),
				binaryMeta.getPublicationId())));
		entry.setAuthor(new ODataAuthor(""));
		entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.Binary"));
		entry.setUpdated(java.util.Calendar.getInstance().getTime());
		entry.setEntryType(DefaultDataTypeBundle.BINARIES);

	}
}
