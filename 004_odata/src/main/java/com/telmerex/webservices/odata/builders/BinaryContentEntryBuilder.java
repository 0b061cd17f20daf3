/*
 * Builds an OData entry for one BinaryContent. addEntity stores the entity in a field, and
 * buildLinks, buildContent and buildMetaInfo then read that field to fill the inherited entry.
 * Every URL and the entry id use the same key of binary id, publication id and variant id. The
 * variant id is first denormalized by BinaryVariantParser, so an empty id becomes "default", and
 * then Base64-encoded. addEntity must run before the build methods.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.BinaryContent;
import com.telmerex.webservices.odata.entityparsers.BinaryVariantParser;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataContent;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.wrappers.BinaryContentPropertyWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * An entry builder implementation for building binary content entries
 */
public class BinaryContentEntryBuilder extends EntryBuilder
{
    // Member variables
    private BinaryContent binaryContent;

    /**
     * Add a binary content representation
     * @param baseEntity Single entity to form an entry from.
     * @throws FeedBuildingException if the entity is null or not a binary content
     */
    @Override
    public void addEntity( BaseEntity baseEntity )
            throws FeedBuildingException
    {
	// A null is rejected instead of stored, so the build methods never receive a null from this
	// path.
	if ( baseEntity == null )
	{
	    throw new FeedBuildingException( "base entity is null" );
	}

	// Any other BaseEntity subtype fails. A repeated call replaces the stored BinaryContent, so
	// the last entity added wins.
	if ( baseEntity instanceof BinaryContent )
	{
	    binaryContent = (BinaryContent) baseEntity;
	}
	else
	{
	    throw new FeedBuildingException( "Unsupported base entity for " + "BinaryContent entry builder." );
	}
    }

    @Override
    protected void buildLinks()
    {
	List<ODataLink> links = new ArrayList<ODataLink>();
	// The self link uses rel "edit". For example, BinaryId 5, PublicationId 2 and an empty variant
	// give BinaryContents(BinaryId=5,PublicationId=2,VariantId=<Base64 of "default">).
	links.add( constructLink( "BinaryContent", null, String.format( "BinaryContents(BinaryId=%d,PublicationId=%d,VariantId=%s)", binaryContent.getBinaryId(), binaryContent.getPublicationId(), BinaryVariantParser.encodeVariantId(BinaryVariantParser
		.denormalizeVariantId(binaryContent.getVariantId())) ), "edit", null ) );
	// The same key with /$value gives the edit-media link, which points at the raw bytes rather
	// than the entry.
	links.add( constructLink( "BinaryContent", null, String.format( "BinaryContents(BinaryId=%d,PublicationId=%d,VariantId=%s)/$value", binaryContent.getBinaryId(), binaryContent.getPublicationId(), BinaryVariantParser.encodeVariantId(BinaryVariantParser
		.denormalizeVariantId(binaryContent.getVariantId())) ), "edit-media", null ) );
	// A navigation link to the BinaryVariant that shares this three-part key.
	links.add( constructLink( "BinaryVariant", "application/atom+xml;type=entry", String.format( "BinaryVariants(BinaryId=%d,PublicationId=%d,VariantId=%s)", binaryContent.getBinaryId(), binaryContent.getPublicationId(), BinaryVariantParser.encodeVariantId(BinaryVariantParser
		.denormalizeVariantId(binaryContent.getVariantId())) ), "http://schemas.microsoft.com/ado/2007/08/dataservices/related/BinaryVariant", null ) );
	entry.setLinks( links );
    }

    @Override
    protected void buildContent()
        throws FeedBuildingException
    {
	// The build methods depend on addEntity having run first.
	if ( binaryContent == null )
	{
	    throw new FeedBuildingException( "Binary Content must be set prior " + "to building the structure group entry content" );
	}
	entry.setProperties( new BinaryContentPropertyWrapper( binaryContent ) );
	ODataContent oDataContent = new ODataContent();
	// The "/$" + "value" pieces join into "/$value". Unlike the links, the source is made absolute
	// with the base URL.
	oDataContent.setSource( getBaseURL() + String.format( "BinaryContents(BinaryId=%d,PublicationId=%d,VariantId=%s)/$" + "value", binaryContent.getBinaryId(), binaryContent.getPublicationId(), BinaryVariantParser.encodeVariantId(BinaryVariantParser
		.denormalizeVariantId(binaryContent.getVariantId())) ) );
	entry.setContent( oDataContent );
    }

    @Override
    protected void buildMetaInfo()
    {
	// The id is the absolute form of the edit link's key, so the id and the links name the same
	// resource.
	entry.setId( String.valueOf( getBaseURL() + String.format( "BinaryContents(BinaryId=%d,PublicationId=%d,VariantId=%s)", binaryContent.getBinaryId(), binaryContent.getPublicationId(),
		BinaryVariantParser.encodeVariantId(BinaryVariantParser.denormalizeVariantId(binaryContent.getVariantId())) ) ) );
	entry.setAuthor( new ODataAuthor( "" ) );
	entry.setCategory( new ODataCategory( "Telmerex.ContentDelivery.BinaryContent" ) );
	// Set to the time of building, not to a stored modification time.
	entry.setUpdated( Calendar.getInstance().getTime() );
	entry.setEntryType( ODataInputElementType.getType( "BinaryContents" ) );
    }
}
