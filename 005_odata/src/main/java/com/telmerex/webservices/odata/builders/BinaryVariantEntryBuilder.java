/*
 * Turns one stored BinaryVariant into an OData entry. Its key (binary id, publication id and
 * encoded variant id) is read from the entity's composite BinaryVariantId. addEntity keeps the
 * entity, buildLinks adds the edit link and a link to the parent Binary, and buildContent wraps
 * the properties. buildMetaInfo sets the id, the title taken from the variant's path, the
 * category, the type and the build time. addEntity must run before any build method, because each
 * of them reads the stored entity.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.BinaryVariantPropertyWrapper;
import com.telmerex.webservices.odata.util.BinaryVariantUtils;

import java.util.ArrayList;
import java.util.List;

public class BinaryVariantEntryBuilder extends EntryBuilder 
{
	private BinaryVariant binaryVariant;
	/**
	 * Filled by buildMetaInfo with the denormalized and encoded variant id, taken before
	 * StringUtils.addQuotations is applied.
	 */
	private String variantId;
	
	/**
	 * Accepts only BinaryVariant; null or any other type raises FeedBuildingException.
	 */
	@Override
	public void addEntity(BaseEntity entity) throws FeedBuildingException 
	{
		if (entity == null)
		{
			throw new FeedBuildingException("base entity is null"); 
		}
		else if (entity instanceof BinaryVariant)
		{
			this.binaryVariant = (BinaryVariant)entity;
		}
		else
		{
			throw new FeedBuildingException("Unsupported base entity for BinaryVariant entry builder.");
		}		
	}

	@Override
	protected void buildLinks() 
	{
		List<ODataLink> links = new ArrayList<ODataLink>();
		links.add(this.constructLink("BinaryVariant", null , String.format("BinaryVariants(BinaryId=%d,PublicationId=%d,VariantId=%s)", 
				binaryVariant.getBinaryVariantId().getBinaryId(), 
				binaryVariant.getBinaryVariantId().getPublicationId(), StringUtils.addQuotations(
				BinaryVariantUtils.denormalizeAndEncodeWebServiceVariantId(binaryVariant.getBinaryVariantId().getVariantId()))),"edit", null));	
		
		// The Binary link is reached from the variant's own path, BinaryVariants(...)/Binary, and
		// is typed as a single entry.
		links.add(this.constructLink("Binary","application/atom+xml;type=entry" , String.format("BinaryVariants(BinaryId=%d,PublicationId=%d,VariantId=%s)/Binary", 
				binaryVariant.getBinaryVariantId().getBinaryId(), 
				binaryVariant.getBinaryVariantId().getPublicationId(), StringUtils.addQuotations(
				BinaryVariantUtils.denormalizeAndEncodeWebServiceVariantId(binaryVariant.getBinaryVariantId().getVariantId()))),"http://schemas.microsoft.com/ado/2007/08/dataservices/related/Binary", null));	
		
		entry.setLinks(links);
	}

	@Override
	protected void buildContent() throws FeedBuildingException 
	{
		if (binaryVariant == null)
		{
			throw new FeedBuildingException("BinaryVariant must be set prior to building the binary variant entry content") ;
		}
		entry.setPropertyWrapper(new BinaryVariantPropertyWrapper(binaryVariant));
	}

	@Override
	protected void buildMetaInfo() 
	{
		// Computed again on each build, so the field reflects the entity most recently built.
		variantId = BinaryVariantUtils.denormalizeAndEncodeWebServiceVariantId(binaryVariant.getBinaryVariantId().getVariantId());
		entry.setId(String.valueOf(this.getBaseURL() + String.format("BinaryVariants(BinaryId=%d,PublicationId=%d,VariantId=%s)", 
				binaryVariant.getBinaryVariantId().getBinaryId(),
				binaryVariant.getBinaryVariantId().getPublicationId(),
				StringUtils.addQuotations(BinaryVariantUtils.denormalizeAndEncodeWebServiceVariantId(binaryVariant.getBinaryVariantId().getVariantId())))));
		
		// The title is the variant's path as stored on the entity.
		entry.setTitle(new ODataProperty(binaryVariant.getPath()));
		entry.setAuthor(new ODataAuthor(""));
		entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.BinaryVariant"));
		entry.setUpdated(java.util.Calendar.getInstance().getTime());
		entry.setEntryType(DefaultDataTypeBundle.BINARYVARIANTS);
	}

}
