/*
 * Serves OData requests for binary metadata. It returns either a single BinaryMeta entry keyed by
 * BinaryId and PublicationId, or a feed of BinaryMeta records that can be limited to one
 * publication. Both paths query the JPQL executor for BinaryMeta and pass each result to
 * buildEntry, which uses the builder handed to the base class. Build and query failures become
 * ODataErrorResponse objects instead of being thrown, so callers of resolveEntry and
 * resolveCollection get an entry, a feed or an error. A relation from a publication reuses the
 * same two paths, picked by whether the request targets a collection.
 */
package com.telmerex.webservices.odata.resolver;

import com.telmerex.storage.BinaryMeta;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.builders.BinaryMetaEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.input.resolver.ResolverBase;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binary resolver class handles getting Binaries collection from JPA layer.
 */
public class BinariesResolver extends ResolverBase{

    private static final Logger LOG = LoggerFactory.getLogger(BinariesResolver.class);

    /**
     * Constructor
     * @param oDataInputElement converted URL in format of ODataInputElement
     */
	public BinariesResolver(ODataInputElement oDataInputElement) {
		// The BinaryMetaEntryBuilder given here is what buildEntry uses to turn each BinaryMeta
		// into an OData entry, in both the single-entry and feed paths.
		super(oDataInputElement, new BinaryMetaEntryBuilder());
	}

    /**
     * Handles resolving entry based on requested parameters
     * @return ODataBase
     */
    @Override
	protected ODataBase resolveEntry() {
		try {
	        String binaryIdValue = oDataInputElement.getIdentifier("BinaryId");
	        String publicationIdValue = oDataInputElement.getIdentifier("PublicationId");

	        // Both keys must be non-empty; if either is missing, the request is answered with an
	        // error response and no query runs with a half-specified key.
	        if (StringUtils.isNotEmpty(binaryIdValue) && (StringUtils.isNotEmpty(publicationIdValue))){
	            int publicationId = parseIdentifier(publicationIdValue);
	            int binaryId = parseIdentifier(binaryIdValue);

	            LOG.debug("Retrieving binary for itemId/pubId: " + binaryId + " / " + publicationId);
				// The executor is chosen by entity class and filtered by two named parameters,
				// with the binary's id passed under the name itemId.
				BinaryMeta binary = JPQLExecutor.getExecutor(BinaryMeta.class)
	                    .addParam("publicationId", publicationId)
	                    .addParam("itemId", binaryId)
	                    .execute();

	            // true marks the single-entry build, while buildFeed passes false for each feed
	            // member; what the flag changes is up to the builder.
	            return buildEntry(binary, true);

	        } else {
	            return new ODataErrorResponse("", "Identifiers for Binaries collection are not specified or incorrectly used 'Binaries(BinaryId=int,PublicationId=int)'");
	        }
		} catch (FeedBuildingException e) {
			// Both failure kinds are reported the same way, with the exception message appended to
			// a fixed prefix.
			return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());
		} catch (JPQLExecutionException e) {
			return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());
		}
	}

    /**
     * Handles getting feed of Binaries entries
     * @return ODataBase object
     */
    @Override
	protected ODataBase resolveCollection() {
		try {
			// Any failure while building the feed is caught below and returned as an error
			// response rather than thrown to the caller.
			return buildFeed();
		} catch (FeedBuildingException e) {
			return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());
		} catch (JPQLExecutionException e){
			return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());
		}
	}

    /**
     * Resolves the basic relations for Binaries. Only relation specified here is to Publication
     *
     * @param relatedEntry
     * @return ODataBase object
     * @throws FeedBuildingException
     * @throws JPQLExecutionException
     */
	@Override
	protected ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException, JPQLExecutionException {
        // Only a relation coming from a publication is served; the request shape then decides
        // whether a feed or a single entry is returned, and every other entry type gets the
        // relation error.
        if (relatedEntry.getEntryType() == DefaultDataTypeBundle.PUBLICATIONS){
        	return  (oDataInputElement.isCollection()) ? resolveCollection() : resolveEntry();
        } else {
        	return generateRelationError(relatedEntry);
        }
	}

    /**
     * Handles Building Binaries feed
     * @return ODataBase object
     * @throws FeedBuildingException
     * @throws JPQLExecutionException
     */
	protected ODataBase buildFeed() throws FeedBuildingException, JPQLExecutionException {
		ODataFeed feed = new ODataFeed(ODataFeed.BINARIES_TITLE, getRequestUrl(), getBaseUrl());
        // The feed's updated time is the moment the feed is built, not a value taken from the
        // binaries themselves.
        feed.setUpdated(new Date());

        List<BinaryMeta> binaries;

		// A value of -1 from getPublicationId means no publication filter is added, and only the
		// request parameters map passed to executeList narrows the result.
		if(getPublicationId() != -1){
			binaries = JPQLExecutor.getExecutor(BinaryMeta.class)
                                   .addParam("publicationId", getPublicationId())
                                   .executeList(getRequestParametersMap());
		} else {
			binaries = JPQLExecutor.getExecutor(BinaryMeta.class)
                                   .executeList(getRequestParametersMap());
		}

		// A null list is handled like an empty one, giving a feed with no entries.
		if (binaries != null){
			for (BinaryMeta binary: binaries){
				feed.addEntry(buildEntry(binary, false));
			}
		}
		return feed;
	}

}
