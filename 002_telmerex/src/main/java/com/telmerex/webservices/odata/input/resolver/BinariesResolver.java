/*
 * Answers OData requests for the Binaries collection by loading BinaryMeta records through
 * JPQLExecutor and turning them into entries or a feed. A single entry needs both BinaryId and
 * PublicationId, a collection request goes through buildFeed, and a relation is accepted only from
 * a Publications entry. Every failure, whether from missing identifiers, feed building or query
 * execution, comes back as an ODataErrorResponse instead of an exception.
 */
package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.storage.BinaryMeta;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.builders.BinaryMetaEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Binaries collection resolver. See {@link ResolverBase} for details.
 *
 */
public class BinariesResolver extends ResolverBase
{
    private final Logger log = LoggerFactory.getLogger(BinariesResolver.class);

    public BinariesResolver(ODataInputElement oDataInputElement)
    {
        // Registers the BinaryMeta entry builder with the base resolver for this collection.
        super(oDataInputElement, new BinaryMetaEntryBuilder());
    }

    @Override
    protected ODataBase resolveEntry()
    {
        try
        {
            String binaryIdValue = this.oDataInputElement.getIdentifier("BinaryId");
            String publicationIdValue = this.oDataInputElement.getIdentifier("PublicationId");

            // Both identifiers must be present and non-empty; if either is missing, control falls
            // through to the usage error below.
            if (StringUtils.isNotEmpty(binaryIdValue) && StringUtils.isNotEmpty(publicationIdValue))
            {

                int publicationId = parseIdentifier(publicationIdValue);
                int binaryId = parseIdentifier(binaryIdValue);

                log.debug("Retrieving binary for itemId/pubId: " + binaryId + " / " + publicationId);

                // Both parameters together select one binary, so execute returns a single result,
                // which is cast to BinaryMeta.
                BinaryMeta binary = (BinaryMeta) JPQLExecutor.getExecutor(BinaryMeta.class)
                        .addParam("publicationId", publicationId)
                        .addParam("itemId", binaryId).execute();

                // Single entries pass true here, while feed entries in buildFeed pass false.
                return buildEntry(binary, true);
            }

            return new ODataErrorResponse("", "Identifiers for Binaries collection are not specified or incorrectly " +
                    "used 'Binaries(BinaryId=int,PublicationId=int)'");
        }
        catch (FeedBuildingException e)
        {
            // Both caught failure types produce the same message prefix, so the caller always
            // receives a response object rather than an exception.
            return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());

        }
        catch (JPQLExecutionException e)
        {
            return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());
        }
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
            return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());
        }
    }

    @Override
    protected ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException, JPQLExecutionException
    {
        // Only a Publications parent is accepted. The shape of the request then decides whether
        // the entry path or the collection path runs.
        if (relatedEntry.getEntryType() == ODataInputElementType.PUBLICATIONS)
        {
            return this.oDataInputElement.isCollection() ? this.resolveCollection() : this.resolveEntry();
        }
        else
        {
            return generateRelationError(relatedEntry);
        }
    }

    protected ODataBase buildFeed() throws FeedBuildingException, JPQLExecutionException
    {
        ODataFeed feed = new ODataFeed(ODataFeed.BINARIES_TITLE, getRequestUrl(), getBaseUrl());
        // The feed's updated time is the moment the feed is built, not a value taken from the
        // data.
        feed.setUpdated(new Date());

        List<BinaryMeta> binaries;

        // -1 means no publication was specified
        if (getPublicationId() != -1)
        {
            // The publication filter is added only when one is known. In both branches the request
            // parameters map is passed to executeList.
            binaries = JPQLExecutor.getExecutor(BinaryMeta.class).addParam("publicationId", getPublicationId())
                    .executeList(getRequestParametersMap());
        }
        else
        {
            binaries = JPQLExecutor.getExecutor(BinaryMeta.class).executeList(getRequestParametersMap());
        }

        // A null result yields an empty feed instead of failing.
        if (binaries != null)
        {
            for (BinaryMeta binary : binaries)
            {
                feed.addEntry(buildEntry(binary, false));
            }
        }

        return feed;
    }
}
