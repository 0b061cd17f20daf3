package com.telmerex.webservices.odata.resolver;

import com.telmerex.storage.BinaryMeta;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.wrappers.BinaryVariantPropertyWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolver for single binary content entry. Binary is not a collection on its own and should be queried from /Binaries to get the metadata for binary.
 */
public class BinaryResolver extends BinariesResolver {

    private static final Logger LOG = LoggerFactory.getLogger(BinaryResolver.class);

    /**
     * The Binaries entry builder inherited from BinariesResolver also builds the entry for the
     * variant relation.
     */
    public BinaryResolver(ODataInputElement oDataInputElement) {
        super(oDataInputElement);
    }


    /**
     * Binaries Resolve entry is not supported from /Binary URL
     * @return an error response
     */
    @Override
    protected ODataBase resolveEntry() {
        // Binary is reachable only as a relation of a binary variant, so direct entry requests are
        // refused.
        LOG.debug("Resolve entry on Binary relation is not supported");
        return new ODataErrorResponse("", "Binary is not a valid Collection, use '/Binaries(ID=integer,publicationId=integer)'");
    }

    /**
     * Binaries Resolve collection is not supported from /Binary URL
     * @return an error response
     */
    @Override
    protected ODataBase resolveCollection() {
        LOG.debug("Resolve collection on Binary relation is not supported");
        // Direct collection requests are refused as well; the message points to /Binaries.
        return new ODataErrorResponse("", "Binary is not a valid Collection, use '/Binaries'");
    }

    /**
     * Resolves Binary entry from Binary Variants relation
     *
     * @param relatedEntry entry which relation is being resolved
     * @return ODataBase object for input URL
     * @throws FeedBuildingException
     * @throws JPQLExecutionException
     */
    @Override
    protected ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException, JPQLExecutionException {
        // Only the BinaryVariants relation is supported. Publication and binary ids come from the
        // variant's properties, not from URL identifiers.
        if (relatedEntry.getEntryType() == DefaultDataTypeBundle.BINARYVARIANTS) {
        	LOG.debug("Resolving Binary relation for Binary variant: " + relatedEntry.getId());
        	// The cast depends on a BINARYVARIANTS entry carrying a BinaryVariantPropertyWrapper;
        	// any other wrapper throws ClassCastException.
        	BinaryVariantPropertyWrapper propWrapper = (BinaryVariantPropertyWrapper) relatedEntry.getPropertyWrapper(); 
            int publicationId = parseIdentifier(propWrapper.getPublicationId().getValue());
            int binaryId = parseIdentifier(propWrapper.getBinaryId().getValue());

            BinaryMeta binaryMeta = JPQLExecutor.getExecutor(BinaryMeta.class)
                    .addParam("publicationId", publicationId)
                    .addParam("itemId", binaryId)
                    .execute();
            LOG.debug("Resolved Binary: " +binaryId + " in Publication: " + publicationId + " for Binary variant: " + relatedEntry.getId());
            // The result is a single entry (flag true) built by the Binaries entry builder.
            return buildEntry(binaryMeta, true);
        } else {
            return generateRelationError(relatedEntry);
        }
    }

}
