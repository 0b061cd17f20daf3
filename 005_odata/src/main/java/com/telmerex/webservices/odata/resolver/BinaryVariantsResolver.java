/*
 * Serves BinaryVariant records as OData entries, either one at a time by BinaryId, PublicationId
 * and VariantId, or as a feed. The feed query adds a publication filter when getPublicationId is
 * not -1, and a binary filter when the binaryId field is not -1. That field is set only by
 * resolveRelation when the relation starts from a binary entry, so resolveRelation must run before
 * buildFeed for the binary filter to apply. The value then stays on the instance for later calls.
 * Relations from binaries and publications go through the entry or collection path chosen by the
 * request, and any other source gets a relation error.
 */
package com.telmerex.webservices.odata.resolver;

import com.telmerex.storage.BinaryVariant;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.builders.BinaryVariantEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.input.resolver.ResolverBase;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;
import com.telmerex.webservices.odata.model.wrappers.BinaryPropertyWrapper;
import com.telmerex.webservices.odata.util.BinaryVariantUtils;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolver class for Binary Variants feed. Handles all operation on Binary variants.
 */
public class BinaryVariantsResolver extends ResolverBase{
    
    private static final Logger LOG = LoggerFactory.getLogger(BinaryVariantsResolver.class);
    /**
     * Binary filter for the feed, where -1 means no filter; only resolveRelation changes it,
     * taking the id of the related binary entry.
     */
    private int binaryId = -1;
    /**
     * Constructor
     *
     * @param oDataInputElement object holding all necessary information about requested resource 
     */
	public BinaryVariantsResolver(ODataInputElement oDataInputElement) {
		// BinaryVariantEntryBuilder is what buildEntry uses to turn each BinaryVariant into an
		// entry.
		super(oDataInputElement, new BinaryVariantEntryBuilder());
	}

    /**
     * Gets the requested BinaryVariant entry from the system via the JPQL interface.
     * @return the entry or an error messages if anything goes wrong
     * @throws JPQLExecutionException in case of an error underlying JPQL interface 
     */
    @Override
	protected ODataBase resolveEntry() throws JPQLExecutionException {
		try {  
			String binaryIdValue = oDataInputElement.getIdentifier("BinaryId");
	        String publicationIdValue = oDataInputElement.getIdentifier("PublicationId");
	        String binaryVariantIdValue = oDataInputElement.getIdentifier("VariantId");
	        
	            // All three keys must be non-empty before any parsing; here the variant key is
	            // tested in its raw form and normalized only afterwards.
	            if (StringUtils.isNotEmpty(binaryIdValue) && (StringUtils.isNotEmpty(publicationIdValue) && (StringUtils.isNotEmpty(binaryVariantIdValue)))){
	            int publicationId = parseIdentifier(publicationIdValue);
	            int binaryId = parseIdentifier(binaryIdValue);
	            // The variant key has its quotes removed and is decoded and normalized in the same
	            // way as in BinaryContentsResolver before it is used as a query parameter.
	            binaryVariantIdValue = BinaryVariantUtils.decodeAndNormalizeWebServiceVariantId(StringUtils.removeQuotations(binaryVariantIdValue));
				// Parameter names carry the binaryVariantId_ prefix, and all three are added
				// before execute returns one object.
				JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(BinaryVariant.class);
				jpqlExecutor.addParam("binaryVariantId_publicationId",publicationId);
				jpqlExecutor.addParam("binaryVariantId_binaryId",binaryId);
				jpqlExecutor.addParam("binaryVariantId_variantId",binaryVariantIdValue);
				BinaryVariant binaryVariant = (BinaryVariant)jpqlExecutor.execute();
				return buildEntry(binaryVariant, true);

	        } else {
				return new ODataErrorResponse("", "Identifiers for BinaryVariants collection are not specified or incorrectly used 'BinaryVariants(VariantId=String,BinaryId=int,PublicationId=int)'");
	        }
		} catch (FeedBuildingException e) {
			return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());
		}
	}

	/**
     * Queries the JPQL interface to get BinaryVariant entries.
     * @return the collection of BinaryVariant entries or an error response
     */
    @Override
	protected ODataBase resolveCollection() {
		try {
	        return buildFeed();
	    } catch (FeedBuildingException e) {
	        return new ODataErrorResponse("", "Unable to build binary entry: " + e.getMessage());
	    } catch (JPQLExecutionException e) {
            // Query errors are reported with the bare exception message, while build errors get
            // the 'Unable to build binary entry' prefix.
            return new ODataErrorResponse("", e.getMessage());
        }
	}

    @Override
	protected ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException, JPQLExecutionException {    
    	if (relatedEntry.getEntryType() == DefaultDataTypeBundle.BINARIES) {
            // The cast relies on entries of type BINARIES carrying a BinaryPropertyWrapper.
            BinaryPropertyWrapper binProperties = (BinaryPropertyWrapper)relatedEntry.getPropertyWrapper();
            // A null binary id leaves the field as it was, -1 on a fresh instance, so the feed is
            // then not limited to one binary; for example, a related binary with id 42 sets
            // binaryId to 42, and buildFeed then adds binaryVariantId_binaryId 42.
            if (binProperties.getBinaryId().getValue() != null) {
                binaryId = parseIdentifier(binProperties.getBinaryId().getValue());
            }
        	
    		return  (oDataInputElement.isCollection()) ? resolveCollection() : resolveEntry();
        } else if (relatedEntry.getEntryType() == DefaultDataTypeBundle.PUBLICATIONS){
            // From a publication the binaryId field is not touched, so only the publication filter
            // from getPublicationId applies, plus any binary id left from an earlier call on this
            // instance.
            return  (oDataInputElement.isCollection()) ? resolveCollection() : resolveEntry();
        } else {
            return  generateRelationError(relatedEntry);
        }    	
	}

      protected ODataBase buildFeed() throws FeedBuildingException, JPQLExecutionException {
        ODataFeed feed = new ODataFeed(ODataFeed.BINARYVARIANTS_TITLE, getRequestUrl(), getBaseUrl());
        feed.setUpdated(new Date());
        // One executor collects the optional filters before the query runs, so either, both or
        // neither may be applied.
        JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(BinaryVariant.class);

        if(getPublicationId() != -1){
        	jpqlExecutor.addParam("binaryVariantId_publicationId",getPublicationId());
 
        }

        if(binaryId != -1){
        	jpqlExecutor.addParam("binaryVariantId_binaryId",binaryId);

        }
        
        // The request parameters map is passed in alongside any filters added above.
        List<BinaryVariant> binaryVariants = jpqlExecutor.executeList(getRequestParametersMap());
        
		LOG.debug("query returned " + binaryVariants.size() + " binary variant(s)");
		// Each variant becomes a feed entry built with the single-entry flag set to false.
		for (BinaryVariant binaryVariant: binaryVariants){
			feed.addEntry(buildEntry(binaryVariant,false));
		}
        return feed;
    }

}
