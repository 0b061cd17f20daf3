/*
 * Turns one stored binary variant into an OData Atom entry. A caller hands the entity to
 * addEntity, then the inherited constructEntry runs buildMetaInfo, buildContent and buildLinks, in
 * that order, against a fresh entry. buildMetaInfo also fills the variantId field, which
 * buildLinks reads, so the links are only right after the meta info has been built. The key text
 * is built in both places and must stay identical, so that the id and the edit link name the same
 * resource.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.BinaryVariantPK;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.BinaryVariantPropertyWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The Class BinaryVariantEntryBuilder.
 */
public class BinaryVariantEntryBuilder extends EntryBuilder {

    /** The binary variant. */
    private BinaryVariant binaryVariant;

    /** The variant id. */
    private String variantId;

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.webservices.odata.builders.EntryBuilder#addEntity(com.telmerex.storage.BaseEntity)
     */
    /**
     * Adds the entity.
     *
     * @param baseEntity
     *            the base entity
     * @throws FeedBuildingException
     *             the feed building exception
     */
    @Override
    public void addEntity(final BaseEntity baseEntity) throws FeedBuildingException {
        // A null entity is rejected here, before any build step can dereference it.
        if (baseEntity == null) {
            throw new FeedBuildingException("base entity is null");
        }
        // Only BinaryVariant is accepted. Any other BaseEntity subtype raises
        // FeedBuildingException and leaves the variant stored earlier, if any, in place.
        if (baseEntity instanceof BinaryVariant) {
            binaryVariant = (BinaryVariant) baseEntity;
        } else {
            throw new FeedBuildingException("Unsupported base entity for BinaryVariant entry builder.");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.webservices.odata.builders.EntryBuilder#buildLinks()
     */
    /**
     * Builds the links.
     */
    @Override
    protected void buildLinks() {
        // Both links reuse the variantId computed in buildMetaInfo, wrapped in single quotes as a
        // string key. For BinaryId 12, PublicationId 3 and variant thumb, the edit href is
        // BinaryVariants(BinaryId=12,PublicationId=3,VariantId='thumb').
        final List<ODataLink> links = new ArrayList<ODataLink>();
        links.add(constructLink("BinaryVariant", null, String.format("BinaryVariants(BinaryId=%d,PublicationId=%d,VariantId=%s)", binaryVariant.getBinaryVariantId().getBinaryId(),
                binaryVariant.getBinaryVariantId().getPublicationId(), "'" + variantId + "'"), "edit", null));
        // The navigation link to the parent binary is typed as a single entry, not a feed. Its
        // href is the self key with /Binary appended, relative to the base URL.
        links.add(constructLink("Binary", "application/atom+xml;type=entry", String.format("BinaryVariants(BinaryId=%d,PublicationId=%d,VariantId=%s)/Binary", binaryVariant
                .getBinaryVariantId().getBinaryId(), binaryVariant.getBinaryVariantId().getPublicationId(), "'" + variantId + "'"),
                "http://schemas.microsoft.com/ado/2007/08/dataservices/related/Binary", null));
        entry.setLinks(links);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.webservices.odata.builders.EntryBuilder#buildContent()
     */
    /**
     * Builds the content of the entry
     *
     * @throws FeedBuildingException
     *             if the binary variant entity was not set before
     */
    @Override
    protected void buildContent() throws FeedBuildingException {
        if (binaryVariant == null) {
            throw new FeedBuildingException("BinaryVariant must be set prior to building the binary variant entry content");
        }
        // The wrapper receives the whole entity and supplies the entry's properties from it.
        entry.setPropertyWrapper(new BinaryVariantPropertyWrapper(binaryVariant));

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.webservices.odata.builders.EntryBuilder#buildMetaInfo()
     */
    /**
     * Builds the meta info that contains the self link, title of the entry, author, category and date of creation.
     */
    @Override
    protected void buildMetaInfo() {
        // When denormalizeVariantId gives null for the stored id, the key uses the literal default
        // instead. Otherwise the stored id is used as it stands, not its denormalized form.
        if (BinaryVariantPK.denormalizeVariantId(binaryVariant.getBinaryVariantId().getVariantId()) != null) {
            variantId = binaryVariant.getBinaryVariantId().getVariantId();
        } else {
            variantId = "default";
        }
        // The id is the base URL followed by the same key text used in the edit link. With the
        // empty default base URL it is just the relative key.
        entry.setId(String.valueOf(getBaseURL() + String.format("BinaryVariants(BinaryId=%d,PublicationId=%d,VariantId=%s)", binaryVariant.getBinaryVariantId().getBinaryId(),
                binaryVariant.getBinaryVariantId().getPublicationId(), "'" + variantId + "'")));
        entry.setTitle(new ODataProperty(binaryVariant.getPath()));
        entry.setAuthor(new ODataAuthor(""));
        entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.BinaryVariant"));
        // The updated time is the moment of building, not a date read from the variant.
        entry.setUpdated(Calendar.getInstance().getTime());
        entry.setEntryType(ODataInputElementType.BINARYVARIANTS);
    }
}
