/*
 * Serves the stored content of binary variants in two forms: as OData entries describing
 * BinaryContent records, one at a time or as a feed, and through getBinaryData as raw bytes tagged
 * with a media type. A content item is keyed by BinaryId, PublicationId and VariantId, and the
 * variant key is stripped of quotes and normalized before use. For single lookups the matching
 * BinaryVariant is fetched with the same three keys, because its binary type supplies the entry's
 * content type or the raw data's media type. Query and build failures are returned as
 * ODataErrorResponse objects, and a relation from a publication goes through the same entry and
 * collection paths.
 */
package com.telmerex.webservices.odata.resolver;

import com.telmerex.storage.BinaryContent;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.builders.BinaryContentEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.input.resolver.ResolverBase;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataBinaryContent;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;
import com.telmerex.webservices.odata.util.BinaryVariantUtils;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves BinaryContent entries from URL by invoking the JPQL Executor.
 */
public class BinaryContentsResolver extends ResolverBase{

    private static final Logger LOG = LoggerFactory.getLogger(BinaryContentsResolver.class);
    /**
     * Title given to every feed built by buildFeed; as a plain static field it is shared by all
     * instances, so a change to it affects each of them.
     */
    public static String BINARYCONTENTS_TITLE = "BinaryContents feed";

    /**
     * Constructor sets the relation building object.
     * 
     * @param oDataInputElement object holding all necessary information about requested resource
     */
	public BinaryContentsResolver(ODataInputElement oDataInputElement) {
		// BinaryContentEntryBuilder is what buildEntry uses to turn each BinaryContent record into
		// an entry.
		super(oDataInputElement, new BinaryContentEntryBuilder());
	}

    /**
     * Gets the requested BinaryContent entry from the system via the JPQL interface.
     * @return the entry or an error messages if anything goes wrong
     * @throws JPQLExecutionException in case of an error in the underlying JPQL interface
     */
    @Override
	protected ODataBase resolveEntry() throws JPQLExecutionException {

		try {
			String binaryIdValue = oDataInputElement.getIdentifier("BinaryId");
	        // The VariantId key is first stripped of quotation marks, then decoded and normalized,
	        // so the emptiness test below and the queries both see the normalized form rather than
	        // the raw URL text.
	        String binaryVariantValue = BinaryVariantUtils.decodeAndNormalizeWebServiceVariantId(StringUtils.removeQuotations(oDataInputElement.getIdentifier("VariantId")));
	    	String publicationIdValue = oDataInputElement.getIdentifier("PublicationId");

	        // All three keys must be non-empty; otherwise an error naming the expected key form is
	        // returned and no query runs.
	        if (StringUtils.isNotEmpty(binaryIdValue) && (StringUtils.isNotEmpty(publicationIdValue)) && (StringUtils.isNotEmpty(binaryVariantValue))){

	            int publicationId = parseIdentifier(publicationIdValue);
	            int binaryId = parseIdentifier(binaryIdValue);

	            LOG.debug("Retrieving binary content entry for itemId/pubId: " + binaryId + " / " + publicationId);
				// Content and variant are looked up separately with the same three key values; the
				// variant entity names its keys with a binaryVariantId_ prefix.
				BinaryContent content = JPQLExecutor.getExecutor(BinaryContent.class)
                                                    .addParam("publicationId", publicationId)
						                            .addParam("binaryId", binaryId)
						                            .addParam("variantId", binaryVariantValue)
					                                .execute();
				
				BinaryVariant variant = JPQLExecutor.getExecutor(BinaryVariant.class)
						                             .addParam("binaryVariantId_publicationId", publicationId)
                                                     .addParam("binaryVariantId_binaryId", binaryId)
                                                     .addParam("binaryVariantId_variantId", binaryVariantValue)
                                                     .execute();
				
				// Without a variant there is no content type to set, so the request ends in an
				// error even when a content record was found.
				if (variant != null) {
                    LOG.debug("Found binary content entry for itemId/pubId/variantId: " + binaryId + " / " + publicationId + " /" + binaryVariantValue + " its contentType is " + variant.getBinaryType());
					// The entry is built first and its content type is then overwritten with the
					// variant's binary type; for example, a variant typed image/png gives an entry
					// whose content is typed image/png.
					ODataEntry entry = buildEntry(content, true);
	                entry.getContent().setType(variant.getBinaryType());
					return entry;
				} else return new ODataErrorResponse("", "Unable to build binary entry: There was no BinaryVariant found for the requested BinaryContent entity!");

	        } else {
				return new ODataErrorResponse("", "Unable to build binary entry: Identifiers for BinaryContents collection are not specified or incorrectly used 'BinaryContents(BinaryId=int,PublicationId=int,VariantId=string)'");
	        }
		} catch (FeedBuildingException e) {
				// Both failure kinds become an error response with the exception message appended
				// to the same fixed prefix.
				return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());
			} catch (JPQLExecutionException e) {
				return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());
		}
	}

	    /**
	     * Queries the JPQL interface to get a collection of BinaryContents.
	     * @return the collection
	     * @throws JPQLExecutionException in case of an error in the JPQL interface
	     */
    @Override
	protected ODataBase resolveCollection() throws FeedBuildingException, JPQLExecutionException {
	        // Failures are caught here, so although the method declares both exceptions, callers
	        // receive an error response instead.
	        try {
	                return buildFeed();
	        } catch (FeedBuildingException e) {
	                return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());
	        } catch (JPQLExecutionException e){
	                return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());
	        }
	}

	/**
	 * Builds the BinaryContents feed, limited to one publication when getPublicationId returns
	 * something other than -1, and narrowed further by the request parameters map passed to
	 * executeList.
	 */
	protected ODataBase buildFeed() throws FeedBuildingException, JPQLExecutionException {
	        ODataFeed feed = new ODataFeed(BINARYCONTENTS_TITLE, getRequestUrl(), getBaseUrl());
	        // The feed's updated time is the moment the feed is built.
	        feed.setUpdated(new Date());

	        List<BinaryContent> binaries;

	        if(getPublicationId() != -1){
	                binaries = JPQLExecutor.getExecutor(BinaryContent.class)
	                                       .addParam("publicationId", getPublicationId())
	                                       .executeList(getRequestParametersMap());
	        } else {
	                binaries = JPQLExecutor.getExecutor(BinaryContent.class)
	                                       .executeList(getRequestParametersMap());
	        }

	        // A null result yields an empty feed; each record is built with the single-entry flag
	        // set to false.
	        if (binaries != null){
	                for (BinaryContent binary: binaries){
	                	ODataEntry entry = buildEntry(binary, false);
	                        feed.addEntry(entry);
	                }
	        }
	        return feed;
	}
	
	
    /**
     * Only publications are a valid source; the request then decides between feed and single
     * entry, and every other entry type gets the relation error.
     */
    protected ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException, JPQLExecutionException {
        if (relatedEntry.getEntryType() == DefaultDataTypeBundle.PUBLICATIONS){
        	return  (oDataInputElement.isCollection()) ? resolveCollection() : resolveEntry();
        } else {
        	return  generateRelationError(relatedEntry);
        }
	}

    /**
     * Gets the binary content in its raw format. The returned object includes the media type of the content.
     * @return an object holding the raw data and it's media type, or a erro message if things went wrong
     */
	public ODataBase getBinaryData() {
		try {
			String binaryIdValue = oDataInputElement.getIdentifier("BinaryId");
	        // Keys are read and normalized exactly as in resolveEntry, so both paths accept the
	        // same key forms.
	        String binaryVariantValue = BinaryVariantUtils.decodeAndNormalizeWebServiceVariantId(StringUtils.removeQuotations(oDataInputElement.getIdentifier("VariantId")));
	        String publicationIdValue = oDataInputElement.getIdentifier("PublicationId");

	        if ((StringUtils.isNotEmpty(binaryIdValue)) && (StringUtils.isNotEmpty(publicationIdValue)) && (StringUtils.isNotEmpty(binaryVariantValue))){

	            int publicationId = parseIdentifier(publicationIdValue);
	            int binaryId = parseIdentifier(binaryIdValue);

	            LOG.debug("Retrieving binary content for itemId/pubId: " + binaryId + " / " + publicationId);
				BinaryContent content = JPQLExecutor.getExecutor(BinaryContent.class)
                                                    .addParam("publicationId", publicationId)
						                            .addParam("binaryId", binaryId)
						                            .addParam("variantId", binaryVariantValue)
					                                .execute();

				// Unlike resolveEntry, a missing content record is caught here before the variant
				// query runs, and it gets its own error message.
				if (content != null) {
					// The variant supplies the binary type that becomes the media type of the
					// response.
					BinaryVariant variant = JPQLExecutor.getExecutor(BinaryVariant.class)
							                             .addParam("binaryVariantId_publicationId", publicationId)
                                                         .addParam("binaryVariantId_binaryId", binaryId)
                                                         .addParam("binaryVariantId_variantId", binaryVariantValue)
                                                         .execute();
					
					if (variant != null) {
                		// The logged size is the length of the content byte array that the
                		// response below carries.
                		LOG.debug("Found binary content for itemId/pubId/variantId: " + binaryId + " / " + publicationId + " /" + binaryVariantValue + " and it has " + content.getContent().length + " bytes " + "and it's " + variant.getBinaryType());
                		// The binary type is first looked up among known media types; when
                		// getMediaType returns null, the type string is registered and the object
                		// returned by registerContentType is used instead.
                		ODataMediaType type = ODataMediaType.getMediaType(variant.getBinaryType());
                		if (type == null) {
                			type = ODataMediaType.registerContentType(variant.getBinaryType());	
                		}
						// The raw bytes and their media type are returned together in one object
						// rather than as an OData entry.
						return new ODataBinaryContent(content.getContent(), type);
					} else return new ODataErrorResponse("", "Unable to build binary entry: There was no BinaryVariant found for the requested BinaryContent entity!");
				}
				else return new ODataErrorResponse("", "Unable to build binary entry: No resource was found for the requested item!");
				
	        } else {
				return new ODataErrorResponse("", "Unable to build binary entry: Identifiers for BinaryContents collection are not specified or incorrectly used 'BinaryContents(BinaryId=int,PublicationId=int,VariantId=string)'");
	        }
		} catch (FeedBuildingException e) {
				// Both failure kinds become an error response with the exception message appended
				// to the same fixed prefix.
				return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());
			} catch (JPQLExecutionException e) {
				return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());
		}
	}
	
	

}
