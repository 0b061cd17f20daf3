/*
 * Answers BinaryVariants requests through JPQLExecutor over BinaryVariant. An entry needs
 * VariantId, BinaryId and PublicationId, and the variant id is normalized first. A collection is
 * built by buildFeed, which filters by publication and by a binary id captured from a Binaries
 * parent. The binaryId field is instance state: resolveRelation sets it before calling
 * resolveCollection, so the feed is narrowed only when that order is followed on the same
 * instance.
 */
package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.BinaryVariantPK;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.builders.BinaryVariantEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;
import com.telmerex.webservices.odata.model.wrappers.BinaryPropertyWrapper;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Binary variants collection resolver. See {@link ResolverBase} for details.
 *
 */
public class BinaryVariantsResolver extends ResolverBase
{
    private static final Logger LOG = LoggerFactory.getLogger(BinaryVariantsResolver.class);

    // -1 means no binary id was taken from a related entry
    private int binaryId = -1;

    public BinaryVariantsResolver(ODataInputElement oDataInputElement)
    {
        // Installs the BinaryVariant entry builder used by buildEntry.
        super(oDataInputElement, new BinaryVariantEntryBuilder());
    }

    @Override
    protected ODataBase resolveEntry() throws JPQLExecutionException  {
        // Only FeedBuildingException is caught here; a JPQLExecutionException leaves this method
        // and reaches the caller, unlike in resolveCollection.
        try
        {
            String binaryIdValue = this.oDataInputElement.getIdentifier("BinaryId");
            String publicationIdValue = this.oDataInputElement.getIdentifier("PublicationId");
            String binaryVariantIdValue = this.oDataInputElement.getIdentifier("VariantId");

            // All three identifiers must be non-empty; otherwise the usage error below is
            // returned.
            if (StringUtils.isNotEmpty(binaryIdValue)
                    && StringUtils.isNotEmpty(publicationIdValue)
                    && StringUtils.isNotEmpty(binaryVariantIdValue))
            {

                int publicationId = parseIdentifier(publicationIdValue);
                int binaryId = parseIdentifier(binaryIdValue);
                // Example: "'default'" is stripped to "default" and mapped to
                // BinaryVariantPK.normalizeVariantId(""), while "'thumb'" becomes "thumb".
                binaryVariantIdValue = normalizeVariantId(binaryVariantIdValue);

                JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(BinaryVariant.class);
                // Together, the three parameters pick out a single variant, so execute is used and
                // its result is cast to BinaryVariant.
                jpqlExecutor.addParam("binaryVariantId_publicationId", publicationId);
                jpqlExecutor.addParam("binaryVariantId_binaryId", binaryId);
                jpqlExecutor.addParam("binaryVariantId_variantId", binaryVariantIdValue);

                BinaryVariant binaryVariant = (BinaryVariant) jpqlExecutor.execute();

                return buildEntry(binaryVariant, true);
            }

            return new ODataErrorResponse(
                    "",
                    "Identifiers for BinaryVariants collection are not specified or incorrectly "
                            + "used 'BinaryVariants(VariantId=String,BinaryId=int,PublicationId=int)'");
        }
        catch (FeedBuildingException e)
        {
            return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());
        }
    }

    /**
     * Strips surrounding quotes and maps 'default' to the normalized default variant id.
     * @param variantId variant id as given in the request
     */
    private static String normalizeVariantId(String variantId) {
        // Quotes are removed only when they appear at both ends; an unquoted id is kept as given.
        if (variantId.startsWith("'") && variantId.endsWith("'")) {
            // strip ''
            variantId = variantId.substring(1, variantId.length() - 1);
        }
        // The comparison is exact and case-sensitive, so "Default" is passed through unchanged.
        if (variantId.equals("default")) {
            return BinaryVariantPK.normalizeVariantId("");
        }
        return variantId;
    }

    @Override
    protected ODataBase resolveCollection()
    {
        try
        {
            return buildFeed();
        }
        catch (FeedBuildingException e)
        {
            return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());

        }
        catch (JPQLExecutionException e)
        {
            // Query failures return the executor's message without the "Unable to build" prefix
            // used for builder failures.
            return new ODataErrorResponse("", e.getMessage());

        }
    }

    @Override
    protected ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException, JPQLExecutionException
    {
        if (relatedEntry.getEntryType() == ODataInputElementType.BINARIES)
        {
            // The cast relies on BINARIES entries carrying a BinaryPropertyWrapper.
            BinaryPropertyWrapper binProperties = (BinaryPropertyWrapper) relatedEntry.getPropertyWrapper();

            // When the parent has no binary id, the field keeps its previous value, which is -1 on
            // a new instance, and buildFeed does not filter by binary.
            if (binProperties.getBinaryId().getValue() != null)
            {
                this.binaryId = parseIdentifier(binProperties.getBinaryId().getValue());
            }

            return this.oDataInputElement.isCollection() ? this.resolveCollection() : this.resolveEntry();
        }
        // A Publications parent sets no binary id; any publication narrowing comes only from
        // getPublicationId in buildFeed.
        if (relatedEntry.getEntryType() == ODataInputElementType.PUBLICATIONS)
        {
            return this.oDataInputElement.isCollection() ? this.resolveCollection() : this.resolveEntry();
        }
        return generateRelationError(relatedEntry);
    }

    protected ODataBase buildFeed() throws FeedBuildingException, JPQLExecutionException
    {
        ODataFeed feed = new ODataFeed(ODataFeed.BINARYVARIANTS_TITLE, getRequestUrl(), getBaseUrl());
        feed.setUpdated(new Date());

        JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(BinaryVariant.class);

        // -1 means no publication is known, the same convention BinariesResolver uses.
        if (getPublicationId() != -1)
        {
            jpqlExecutor.addParam("binaryVariantId_publicationId", getPublicationId());
        }

        // The binary filter applies only after resolveRelation has stored an id from a Binaries
        // parent.
        if (this.binaryId != -1)
        {
            jpqlExecutor.addParam("binaryVariantId_binaryId", this.binaryId);
        }

        // Fixed parameters are added before executeList, which also receives the request
        // parameters map.
        List<BinaryVariant> binaryVariants = jpqlExecutor.executeList(getRequestParametersMap());
        LOG.debug("query returned " + binaryVariants.size() + " binary variant(s)");

        for (BinaryVariant binaryVariant : binaryVariants)
        {
            // Feed entries are built with false, as opposed to true for single entries.
            feed.addEntry(buildEntry(binaryVariant, false));
        }

        return feed;
    }
}
