/*
 * Turns one stored BinaryContent into an OData entry. addEntity keeps the entity, then buildLinks,
 * buildContent and buildMetaInfo fill the inherited entry with links, properties, a media source
 * and identity. Every URL uses the same key: binary id, publication id and a variant id that is
 * denormalized, encoded and passed through StringUtils.addQuotations. addEntity must run before
 * the build methods, because each of them reads the stored entity.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.BinaryContent;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataContent;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.wrappers.BinaryContentPropertyWrapper;
import com.telmerex.webservices.odata.util.BinaryVariantUtils;

import java.util.ArrayList;
import java.util.List;

public class BinaryContentEntryBuilder extends EntryBuilder 
{
	/**
	 * Set only by addEntity, and a later call replaces it, so the builder holds one entity at a
	 * time.
	 */
	private BinaryContent binaryContent;
	
	/**
	 * Accepts only BinaryContent; null or any other entity type raises FeedBuildingException and
	 * leaves the stored entity unchanged.
	 */
	@Override
	public void addEntity(BaseEntity entity) throws FeedBuildingException 
	{
		if (entity == null)
		{
			throw new FeedBuildingException("base entity is null"); 
		}
		else if (entity instanceof BinaryContent)
		{
			this.binaryContent = (BinaryContent)entity;
		}
		else
		{
			throw new FeedBuildingException("Unsupported base entity for BinaryContent entry builder.");
		}		
	}

	@Override
	protected void buildLinks() 
	{
		List<ODataLink> links = new ArrayList<ODataLink>();
		// All three links share one key. For BinaryId=12 and PublicationId=3 the edit link targets
		// BinaryContents(BinaryId=12,PublicationId=3,VariantId=...), edit-media adds /$value for
		// the raw bytes, and the third link targets BinaryVariants with the same key.
		links.add(this.constructLink("BinaryContent", null , String.format("BinaryContents(BinaryId=%d,PublicationId=%d,VariantId=%s)", 
				binaryContent.getBinaryId(), 
				binaryContent.getPublicationId(), StringUtils.addQuotations(
				BinaryVariantUtils.denormalizeAndEncodeWebServiceVariantId(binaryContent.getVariantId()))),"edit", null));	
		
		links.add(this.constructLink("BinaryContent", null , String.format("BinaryContents(BinaryId=%d,PublicationId=%d,VariantId=%s)/$value", 
				binaryContent.getBinaryId(), 
				binaryContent.getPublicationId(), StringUtils.addQuotations(
				BinaryVariantUtils.denormalizeAndEncodeWebServiceVariantId(binaryContent.getVariantId()))),"edit-media", null));	
		
		links.add(this.constructLink("BinaryVariant","application/atom+xml;type=entry" , String.format("BinaryVariants(BinaryId=%d,PublicationId=%d,VariantId=%s)", 
				binaryContent.getBinaryId(), 
				binaryContent.getPublicationId(), StringUtils.addQuotations(
				BinaryVariantUtils.denormalizeAndEncodeWebServiceVariantId(binaryContent.getVariantId()))),"http://schemas.microsoft.com/ado/2007/08/dataservices/related/BinaryVariant", null));
		
		entry.setLinks(links);
	}

	@Override
	protected void buildContent() throws FeedBuildingException {
		if (binaryContent == null)
		{
			throw new FeedBuildingException("Binary Content must be set prior to building the structure group entry content") ;
		}
		entry.setProperties(new BinaryContentPropertyWrapper(binaryContent));
				
		ODataContent content = new ODataContent();
		// Unlike the relative link targets, the content source is absolute: the base URL is put in
		// front of the same /$value path that the edit-media link uses.
		content.setSource(this.getBaseURL() + 
				String.format("BinaryContents(BinaryId=%d,PublicationId=%d,VariantId=%s)/$value", 
				binaryContent.getBinaryId(), 
				binaryContent.getPublicationId(), StringUtils.addQuotations(
						BinaryVariantUtils.denormalizeAndEncodeWebServiceVariantId(binaryContent.getVariantId()))));
		entry.setContent(content);
	}

	@Override
	protected void buildMetaInfo() 
	{		
		// The id is the base URL plus the key path without /$value, so it matches the edit link
		// target.
		entry.setId(String.valueOf(this.getBaseURL() + String.format("BinaryContents(BinaryId=%d,PublicationId=%d,VariantId=%s)", 
				binaryContent.getBinaryId(),
				binaryContent.getPublicationId(),
				StringUtils.addQuotations(
						BinaryVariantUtils.denormalizeAndEncodeWebServiceVariantId(binaryContent.getVariantId())))));
		entry.setAuthor(new ODataAuthor(""));
		entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.BinaryContent"));
		// The updated value is the moment of building, not a stored date, so it changes on every
		// build of the same entity.
		entry.setUpdated(java.util.Calendar.getInstance().getTime());
		entry.setEntryType(DefaultDataTypeBundle.BINARYCONTENTS);
		
	}

}
