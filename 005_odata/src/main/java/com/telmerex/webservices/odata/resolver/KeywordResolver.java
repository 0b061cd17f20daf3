/*
 * Resolves navigation to a single keyword, either from a custom meta value or from a child keyword
 * to its parent, reusing the entry building of KeywordsResolver. Direct entry and collection
 * requests are refused with RESOLVE_ERROR, so resolveRelation is the only path that queries. It
 * reads ids from the related entry's property wrapper and hands the Keyword it finds to buildEntry
 * as a namespaced entry.
 */
package com.telmerex.webservices.odata.resolver;

import com.telmerex.storage.Keyword;
import com.telmerex.util.TCMURI;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.wrappers.CustomMetaPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.KeywordPropertyWrapper;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeywordResolver extends KeywordsResolver {
	private static final Logger LOG = LoggerFactory.getLogger(KeywordResolver.class);
	/**
	 * Returned for both direct entry and collection requests.
	 */
	private static final String RESOLVE_ERROR = "Keyword is not a valid Collection, use Keywords(Id=integer,TaxonomyId=integer,PublicationId=integer)";
	
	public KeywordResolver(ODataInputElement oDataInputElement) {
		super(oDataInputElement);
	}
	
	@Override
	protected ODataBase resolveEntry() {
		LOG.debug("Resolve entry on Keyword relation is not supported");
		return new ODataErrorResponse("", RESOLVE_ERROR);
	}
	
	@Override
	protected ODataBase resolveCollection() {
		LOG.debug("Resolve collection on Component relation is not supported");
		return new ODataErrorResponse("", RESOLVE_ERROR);
	}
	
	@Override
	protected ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException, JPQLExecutionException {
		// From a custom meta, the keyword is looked up by publication and item id only, through
		// the two-argument getKeyword inherited from KeywordsResolver, with no taxonomy filter.
		if(relatedEntry.getEntryType() == DefaultDataTypeBundle.CUSTOMMETAS){
			CustomMetaPropertyWrapper properties = ((CustomMetaPropertyWrapper) relatedEntry.getPropertyWrapper());
			int publicationId = parseIdentifier(properties.getPublicationId().getValue());
			int itemId = parseIdentifier(properties.getItemId().getValue());
			return buildEntry(getKeyword(publicationId, itemId), true);
		}else if(relatedEntry.getEntryType() == DefaultDataTypeBundle.KEYWORDS){
			KeywordPropertyWrapper keyword = ((KeywordPropertyWrapper) relatedEntry.getPropertyWrapper());
			// From a keyword, its parent URI together with its own taxonomy id locate the parent
			// keyword.
			String parentUri = keyword.getParent().getValue();
			return buildEntry(loadParentKeyword(parentUri, keyword.getTaxonomyId().getValue()),true);
		}else{
			return generateRelationError(relatedEntry);
		}
	}
	
	/**
	 * Publication, item id and item type come from the parsed URI, while the taxonomy comes from
	 * the child's properties. An unparsable URI yields null instead of an exception, and
	 * resolveRelation hands that null to buildEntry as is.
	 */
	private Keyword loadParentKeyword(String parentKeywordUri, String taxonomyId) throws JPQLExecutionException{
		try {
			TCMURI parsedKeywordUri = new TCMURI(parentKeywordUri);
			JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(Keyword.class);
			jpqlExecutor.addParam("publicationId", parsedKeywordUri.getPublicationId());
			jpqlExecutor.addParam("taxonomyId", Integer.valueOf(taxonomyId));
			jpqlExecutor.addParam("id", parsedKeywordUri.getItemId());
			jpqlExecutor.addParam("itemType", parsedKeywordUri.getItemType());
			return (Keyword) jpqlExecutor.execute();
		} catch (ParseException e) {
			return null;
		}
	}
}
