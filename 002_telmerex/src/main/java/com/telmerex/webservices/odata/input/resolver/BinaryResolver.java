/*
 * Serves the singular Binary navigation, which is reachable only as a relation from a
 * BinaryVariant entry. Direct entry and collection requests return an error response. For a
 * variant parent, it reads the publication and binary ids from the variant's properties and
 * fetches the single matching BinaryMeta. It extends BinariesResolver to reuse its constructor
 * setup and helpers.
 */
package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.storage.BinaryMeta;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.wrappers.BinaryVariantPropertyWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binary view resolver. See {@link ResolverBase} for details.
 *
 */
public class BinaryResolver extends BinariesResolver
{
    private final Logger log = LoggerFactory.getLogger(BinaryResolver.class);

    public BinaryResolver(ODataInputElement oDataInputElement)
    {
        // The parent constructor installs the BinaryMeta entry builder used by buildEntry below.
        super(oDataInputElement);
    }

    @Override
    protected ODataBase resolveEntry()
    {
        log.debug("Resolve entry on Binary relation is not supported");
        // A direct Binary entry request is never served; the message points the client to the
        // Binaries collection instead.
        return new ODataErrorResponse("", "Binary is not a valid Collection, use " +
                "'/Binaries(ID=integer,publicationId=integer)'");
    }

    @Override
    protected ODataBase resolveCollection()
    {
        log.debug("Resolve collection on Binary relation is not supported");
        // Collection requests are rejected in the same way.
        return new ODataErrorResponse("", "Binary is not a valid Collection, use '/Binaries'");
    }

    @Override
    protected ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException, JPQLExecutionException
    {
        // Any parent other than a binary variant goes to the relation error.
        if (relatedEntry.getEntryType() == ODataInputElementType.BINARYVARIANTS)
        {
            // Resolve Binary based on the Binary properties from the binary variant

            log.debug("Resolving Binary relation for Binary variant: " + relatedEntry.getId());
            // The cast relies on BINARYVARIANTS entries carrying a BinaryVariantPropertyWrapper.
            BinaryVariantPropertyWrapper propWrapper = (BinaryVariantPropertyWrapper) relatedEntry.getPropertyWrapper();

            // Ids come from the variant's own properties rather than the request's identifiers, so
            // the binary found is the one the variant belongs to.
            int publicationId = parseIdentifier(propWrapper.getPublicationId().getValue());
            int binaryId = parseIdentifier(propWrapper.getBinaryId().getValue());

            BinaryMeta binaryMeta = (BinaryMeta) JPQLExecutor.getExecutor(BinaryMeta.class).
                    addParam("publicationId", publicationId).
                    addParam("itemId", binaryId).
                    execute();

            log.debug("Resolved Binary: " + binaryId + " in Publication: " + publicationId +
                    " for Binary variant: " + relatedEntry.getId());

            // The result is built as a single entry (true), the same way BinariesResolver builds
            // its entries.
            return buildEntry(binaryMeta, true);
        }
        else
        {
            return generateRelationError(relatedEntry);
        }
    }
}
