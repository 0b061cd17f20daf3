package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.wrappers.BinaryPropertyWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The Class BinaryMetaEntryBuilder which is responsible for building entries of type 'BinaryMeta'.
 */
public class BinaryMetaEntryBuilder extends EntryBuilder {

    /** The binary meta. */
    private BinaryMeta binaryMeta;

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.webservices.odata.builders.EntryBuilder#addEntity(com.telmerex.storage.BaseEntity)
     */
    /**
     * Add an entity to the entry
     *
     * @param baseEntity
     *            the base entity of the entry
     * @throws FeedBuildingException
     *             if the base entity is not of type {@link BinaryMeta}
     */
    @Override
    public void addEntity(final BaseEntity baseEntity) throws FeedBuildingException {
        // Rejects null and any type other than BinaryMeta, so the build steps can treat binaryMeta
        // as a BinaryMeta.
        if (baseEntity == null) {
            throw new FeedBuildingException("base entity is null");
        }
        if (baseEntity instanceof BinaryMeta) {
            binaryMeta = (BinaryMeta) baseEntity;
        } else {
            throw new FeedBuildingException("Unsupported base entity for BinaryMeta entry builder.");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.webservices.odata.builders.EntryBuilder#buildLinks()
     */
    /**
     * Builds the linked resources, such as the binary variants.
     */
    @Override
    protected void buildLinks() {
        final List<ODataLink> links = new ArrayList<ODataLink>();
        // Links are relative to the base URL. For item 12 in publication 3 the self link is
        // Binaries(BinaryId=12,PublicationId=3), and the related variants link is a feed at that
        // key plus /BinaryVariants.
        links.add(constructLink("Binary", null, String.format("Binaries(BinaryId=%d,PublicationId=%d)", binaryMeta.getItemId(), binaryMeta.getPublicationId()), "edit", null));
        links.add(constructLink("BinaryVariants", "application/atom+xml;type=feed", String.format("Binaries(BinaryId=%d,PublicationId=%d)/BinaryVariants", binaryMeta.getItemId(), binaryMeta.getPublicationId()), "http://schemas.microsoft.com/ado/2007/08/dataservices/related/BinaryVariants", null));
        entry.setLinks(links);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.webservices.odata.builders.EntryBuilder#buildContent()
     */
    /**
     * Builds the content of the entry and it is comprised of text representation of the fields of the input
     * {@link BinaryMeta} entity.
     *
     * @throws FeedBuildingException
     *             if the binary meta entity was not set before
     */
    @Override
    protected void buildContent() throws FeedBuildingException {
        if (binaryMeta == null) {
            throw new FeedBuildingException("Binary must be set prior to building the structure group entry content");
        }
        entry.setPropertyWrapper(new BinaryPropertyWrapper(binaryMeta));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.webservices.odata.builders.EntryBuilder#buildMetaInfo()
     */
    /**
     * Builds the meta info that contains the self link, author, category and date of creation.
     */
    @Override
    protected void buildMetaInfo() {
        // The id is the base URL followed by the same key as the self link, so with an empty base
        // URL the id is relative.
        entry.setId(String.valueOf(getBaseURL() + String.format("Binaries(BinaryId=%d,PublicationId=%d)", binaryMeta.getItemId(), binaryMeta.getPublicationId())));
        // No author is taken from the entity, so the author is always empty.
        entry.setAuthor(new ODataAuthor(""));
        entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.Binary"));
        // The updated time is the moment of building, not a stored date, so each build of the same
        // item gets a new value.
        entry.setUpdated(Calendar.getInstance().getTime());
        entry.setEntryType(ODataInputElementType.BINARIES);
    }
}
