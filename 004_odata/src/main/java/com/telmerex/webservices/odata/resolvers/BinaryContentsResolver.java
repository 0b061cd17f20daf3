/*
 * Serves the BinaryContents collection as OData. resolveEntry builds one entry whose content type
 * comes from the matching BinaryVariant, and resolveCollection builds a feed of BinaryContent rows
 * through buildFeed. getBinaryData returns the raw bytes together with a media type. The entry and
 * raw-data paths read the same three request identifiers (BinaryId, PublicationId, VariantId) and
 * look up the content row and the variant row with them. Missing identifiers and caught lookup
 * failures come back as ODataErrorResponse objects instead of being thrown. Navigation is accepted
 * only from Publications, and it reuses the entry or collection path.
 */
package com.telmerex.webservices.odata.resolvers;

import com.telmerex.storage.BinaryContent;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.builders.BinaryContentEntryBuilder;
import com.telmerex.webservices.odata.entityparsers.BinaryVariantParser;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.input.resolver.ResolverBase;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataBinaryContent;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryContentsResolver extends ResolverBase {

    /**
     * Title given to every feed that buildFeed creates.
     */
    public static String BINARYCONTENTS_TITLE = "BinaryContents feed";
    private final Logger log = LoggerFactory.getLogger(BinaryContentsResolver.class);


    public BinaryContentsResolver (ODataInputElement oDataInputElement) {
        super(oDataInputElement, new BinaryContentEntryBuilder());
    }

    @Override
    protected ODataBase resolveEntry () throws JPQLExecutionException {
        try {
            String binaryIdValue = oDataInputElement.getIdentifier("BinaryId");
            // The VariantId identifier is unquoted, then normalized, then decoded, in that order.
            // The validators apply the same normalize-then-decode chain, so ids compared there are
            // in the same form as the ones queried here.
            String variantIdValue = BinaryVariantParser.decodeVariantId(BinaryVariantParser.normalizeVariantId(StringUtils.removeQuotations(oDataInputElement.getIdentifier("VariantId"))));
            String publicationIdValue = oDataInputElement.getIdentifier("PublicationId");

            // Check if it's all data was included in URL
            if (StringUtils.isNotEmpty(binaryIdValue) && StringUtils.isNotEmpty(publicationIdValue) && StringUtils.isNotEmpty(variantIdValue)) {
                // Parse the identifiers
                int publicationId = parseIdentifier(publicationIdValue);
                // Any FeedBuildingException or JPQLExecutionException raised in this block is
                // caught at the end of the method and returned as an error response.
                int binaryId = parseIdentifier(binaryIdValue);

                log.debug("Retrieving binary content entry for itemId/pubId: " + binaryId + " / " + publicationId);
                // The content row and its variant row are fetched by two separate queries with the
                // same three keys. Only the variant supplies the content type.
                BinaryContent binaryContent = JPQLExecutor.getExecutor(BinaryContent.class).
                        addParam("publicationId", publicationId).
                        addParam("binaryId", binaryId).
                        addParam("variantId", variantIdValue).
                        execute();
                BinaryVariant binaryVariant = JPQLExecutor.getExecutor(BinaryVariant.class).
                        addParam("binaryVariantId_publicationId", publicationId).
                        addParam("binaryVariantId_binaryId", binaryId).
                        addParam("binaryVariantId_variantId", variantIdValue).
                        execute();

                if (binaryVariant != null) {
                    log.debug("Found binary content entry for itemId/pubId/variantId: " + binaryId + " / " + publicationId + " /" + variantIdValue + " its contentType is " + binaryVariant.getBinaryType());
                    // buildEntry gets true here for a single entry and false in the feed loop of
                    // buildFeed.
                    ODataEntry binaryEntry = buildEntry(binaryContent, true);
                    // The entry's content type is overwritten with the variant's binary type, for
                    // example "image/png" stored on the variant.
                    binaryEntry.getContent().setType(binaryVariant.getBinaryType());
                    return binaryEntry;
                } else {
                    // Every error response in this class passes an empty string as its first
                    // argument.
                    return new ODataErrorResponse("", "Unable to build binary entry: There was no BinaryVariant found for the requested BinaryContent entity!");
                }
            } else {
                // Reached when any one of the three identifiers is empty. The message shows the
                // expected URL key form.
                return new ODataErrorResponse("", "Unable to build binary entry: Identifiers for BinaryContents collection are not specified or incorrectly used " +
                        "'BinaryContents(BinaryId=int,PublicationId=int,VariantId=string)'");
            }
        } catch (FeedBuildingException e) {
            return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());
        } catch (JPQLExecutionException e) {
            return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());
        }
    }

    /**
     * Both checked exceptions are declared but caught, so callers receive an ODataErrorResponse
     * object rather than an exception.
     */
    @Override
    protected ODataBase resolveCollection ()
            throws FeedBuildingException, JPQLExecutionException {
        try {
            return buildFeed();
        } catch (FeedBuildingException e) {
            return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());
        } catch (JPQLExecutionException e) {
            return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());
        }
    }

    protected ODataBase buildFeed ()
            throws FeedBuildingException, JPQLExecutionException {
        ODataFeed feed = new ODataFeed(BINARYCONTENTS_TITLE, getRequestUrl(), getBaseUrl());
        // The feed's updated time is set to the moment of building, not taken from any row.
        feed.setUpdated(new Date());
        List<BinaryContent> binaries;
        // If a publication is specified, restrict to the files in that publication.
        if (getPublicationId() != -1) {
            // A publication id other than -1 adds a publicationId filter, while -1 lists binaries
            // from all publications. Both branches pass the request parameter map to executeList.
            binaries = JPQLExecutor.getExecutor(BinaryContent.class).
                    addParam("publicationId", getPublicationId()).
                    executeList(getRequestParametersMap());
        } else {
            binaries = JPQLExecutor.getExecutor(BinaryContent.class).
                    executeList(getRequestParametersMap());
        }

        // A null result list yields an empty feed rather than an error.
        if (binaries != null) {
            for (BinaryContent binary : binaries) {
                feed.addEntry(buildEntry(binary, false));
            }
        }
        return feed;
    }

    @Override
    protected ODataBase resolveRelation (ODataEntry relatedEntry)
            throws FeedBuildingException, JPQLExecutionException {
        // Only navigation from Publications is resolved. The related entry only selects this
        // branch, and the current element's identifiers decide the lookup.
        if (relatedEntry.getEntryType() == ODataInputElementType.PUBLICATIONS) {
            return oDataInputElement.isCollection() ? resolveCollection() : resolveEntry();
        } else {
            return generateRelationError(relatedEntry);
        }
    }

    /**
     * Returns the binary bytes instead of an OData entry. Unlike resolveEntry, it checks for a
     * missing content row before it queries the variant.
     */
    public ODataBase getBinaryData() {
        try {
            String binaryIdValue = oDataInputElement.getIdentifier("BinaryId");
            String variantIdValue = BinaryVariantParser.decodeVariantId(BinaryVariantParser.normalizeVariantId(StringUtils.removeQuotations(oDataInputElement.getIdentifier("VariantId"))));
            String publicationIdValue = oDataInputElement.getIdentifier("PublicationId");

            // Check if it's all data was included in URL
            if (StringUtils.isNotEmpty(binaryIdValue) && StringUtils.isNotEmpty(publicationIdValue) && StringUtils.isNotEmpty(variantIdValue)) {
                // Parse the identifiers
                int publicationId = parseIdentifier(publicationIdValue);
                int binaryId = parseIdentifier(binaryIdValue);

                log.debug("Retrieving binary content for itemId/pubId: " + binaryId + " / " + publicationId);
                BinaryContent binaryContent = JPQLExecutor.getExecutor(BinaryContent.class).
                        addParam("publicationId", publicationId).
                        addParam("binaryId", binaryId).
                        addParam("variantId", variantIdValue).
                        execute();

                // A missing content row returns "No resource was found" and skips the variant
                // query entirely.
                if (binaryContent != null) {
                    BinaryVariant binaryVariant = JPQLExecutor.getExecutor(BinaryVariant.class).
                            addParam("binaryVariantId_publicationId", publicationId).
                            addParam("binaryVariantId_binaryId", binaryId).
                            addParam("binaryVariantId_variantId", variantIdValue).
                            execute();

                    if (binaryVariant != null) {
                        log.debug("Found binary content for itemId/pubId/variantId: " + binaryId + " / " + publicationId + " /" + variantIdValue + " and it has " + binaryContent.getContent().length + " bytes and it's " + binaryVariant.getBinaryType());
                        // A binary type that is not already known is registered on the fly and the
                        // returned type is used. This lets any type string stored on a variant be
                        // served.
                        ODataMediaType type = ODataMediaType.getMediaType(binaryVariant.getBinaryType());
                        if (type == null) {
                            type = ODataMediaType.registerContentType(binaryVariant.getBinaryType());
                        }
                        return new ODataBinaryContent(binaryContent.getContent(), type);
                    } else {
                        return new ODataErrorResponse("", "Unable to build binary entry: There was no BinaryVariant found for the requested BinaryContent entity!");
                    }
                } else {
                    return new ODataErrorResponse("", "Unable to build binary entry: No resource was found for the requested item!");
                }
            } else {
                return new ODataErrorResponse("", "Unable to build binary entry: Identifiers for BinaryContents collection are not specified or incorrectly used " +
                        "'BinaryContents(BinaryId=int,PublicationId=int,VariantId=string)'");
            }
        } catch (FeedBuildingException e) {
            return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());
        } catch (JPQLExecutionException e) {
            return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());
        }
    }
}
