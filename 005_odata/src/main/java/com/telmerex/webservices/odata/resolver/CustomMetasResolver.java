/*
 * Answers OData requests for custom meta values, turning query results into a single entry, a feed
 * or an error response. Each of the three overridden resolve methods takes its identifiers from
 * one of two places: the shared oDataInputElement, or the property wrapper of a previously
 * resolved entry. It then runs a JPQLExecutor query on CustomMetaValue and passes the results to
 * buildEntry, either one at a time or gathered into an ODataFeed by buildCustomMetaEntries. In
 * resolveEntry, query and build failures become ODataErrorResponse objects; elsewhere they
 * propagate as checked exceptions.
 */
package com.telmerex.webservices.odata.resolver;

import com.telmerex.storage.CustomMetaValue;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.builders.CustomMetaEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.input.resolver.ResolverBase;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;
import com.telmerex.webservices.odata.model.wrappers.ComponentPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.KeywordPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.PagePropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.PublicationPropertyWrapper;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomMetasResolver extends ResolverBase {

	private static final Logger LOG = LoggerFactory.getLogger(CustomMetasResolver.class);

	public CustomMetasResolver(ODataInputElement oDataInputElement){
		// Gives the base class a new CustomMetaEntryBuilder for this resolver instance.
		super(oDataInputElement, new CustomMetaEntryBuilder());
	}
	
	/**
	 * Navigates from an already resolved entry to its custom metas, comparing the entry type with
	 * == against the DefaultDataTypeBundle constants. For a collection request the source's
	 * publication id is parsed from its property wrapper and used as a filter; keyword, component
	 * and page sources also supply an item id. A non-collection request ignores the source entry
	 * and falls back to resolveEntry, so the request itself must carry an Id key.
	 */
	@Override
	protected ODataBase resolveRelation(ODataEntry previouslyResolvedEntry)
			throws FeedBuildingException, JPQLExecutionException {
		
		if(previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.KEYWORDS){
			if(oDataInputElement.isCollection()){
				KeywordPropertyWrapper keywordProperties = ((KeywordPropertyWrapper) previouslyResolvedEntry
						.getPropertyWrapper());
				// For a keyword source, the keyword's own Id becomes the itemId filter, whereas
				// component and page sources use their ItemId property.
				return buildCustomMetaEntries(getCustomMetaByKeywords(parseIdentifier(keywordProperties.getPublicationId().getValue()), 
																parseIdentifier(keywordProperties.getId().getValue())), false);
			}
			return resolveEntry();
		}else if(previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.COMPONENTS){
			if(oDataInputElement.isCollection()){
				ComponentPropertyWrapper cpProperties = ((ComponentPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper());
				return buildCustomMetaEntries(getCustomMetaByComponent(parseIdentifier(cpProperties.getPublicationId().getValue()), 
																		parseIdentifier(cpProperties.getItemId().getValue())), false);
			}
			return resolveEntry();
		}else if(previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.PAGES){
			if(oDataInputElement.isCollection()){
				PagePropertyWrapper psProperties = ((PagePropertyWrapper) previouslyResolvedEntry.getPropertyWrapper());
				return buildCustomMetaEntries(getCustomMetaByPages(parseIdentifier(psProperties.getPublicationId().getValue()), 
						parseIdentifier(psProperties.getItemId().getValue())), false);
			}
			return resolveEntry();
		}else if(previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.PUBLICATIONS){
			if(oDataInputElement.isCollection()){
				PublicationPropertyWrapper pubProperties = ((PublicationPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper());
				return buildCustomMetaEntries(getCustomMetas(parseIdentifier(pubProperties.getId().getValue())), false);
			}
			return resolveEntry();
		}else{
			// Any other source type, CUSTOMMETAS included, gets an error response naming the type
			// instead of an exception.
			return new ODataErrorResponse("", "The entity relation with: " + previouslyResolvedEntry.getEntryType() + " is not supported");
		}
	}

	/**
	 * No fixed parameters are added, so an empty query result yields a feed with no entries.
	 */
	@Override
	protected ODataBase resolveCollection() throws FeedBuildingException, JPQLExecutionException {
		return buildCustomMetaEntries(getCustomMetas(), false);
	}

	@Override
	protected ODataBase resolveEntry() {
		// "Id" is tried first, and "id" only when "Id" fails StringUtils.isNotEmpty. A non-numeric
		// value is only logged at debug level and falls through to the closing error, so
		// CustomMetas(Id=abc) never consults a lowercase id. Lookup failures and build failures
		// produce differently worded responses ("retrieve" versus "build").
		String customMetaIdValue = oDataInputElement.getIdentifier("Id");
		String lowercaseCustomMetaIdValue = oDataInputElement.getIdentifier("id");
		if (StringUtils.isNotEmpty(customMetaIdValue)) {
			try {
				int customMetaValueId = Integer.parseInt(customMetaIdValue);
				return buildEntry(getCustomMeta(customMetaValueId), true);
			} catch (NumberFormatException e) {
				LOG.debug("Unable to parse identifier, use CustomMetas(Id=integer)", e);
			} catch (FeedBuildingException e) {
				return new ODataErrorResponse("", "Unable to build CustomMeta entry: " + e.getMessage());
			} catch (JPQLExecutionException e){
				return new ODataErrorResponse("", "Unable to retrieve CustomMeta entry: " + e.getMessage());
			}
		} else if (StringUtils.isNotEmpty(lowercaseCustomMetaIdValue)){
			try{
				int customMetaValueId = Integer.parseInt(lowercaseCustomMetaIdValue);
				return buildEntry(getCustomMeta(customMetaValueId), true);
			} catch (NumberFormatException e) {
				LOG.debug("Unable to parse identifier, use CustomMetas(id=integer)", e);
			} catch (FeedBuildingException e) {
				return new ODataErrorResponse("", "Unable to build CustomMeta entry: " + e.getMessage());
			} catch (JPQLExecutionException e){
				return new ODataErrorResponse("", "Unable to retrieve CustomMeta entry: " + e.getMessage());
			}
		}
		// Reached when neither key is present or the chosen key was not an integer.
		return new ODataErrorResponse("", "Unable to parse identifier, use CustomMetas(Id=integer)");
	}
	
	/**
	 * Builds a feed of custom meta entries
	 */
	private ODataFeed buildCustomMetaEntries(List<CustomMetaValue> customMetaValue, boolean requiresNameSpaces) throws FeedBuildingException, JPQLExecutionException{
		// Each call stamps the feed with the current time. Every caller in this class passes false
		// for requiresNameSpaces, while single entries from resolveEntry are built with true.
		ODataFeed feed = new ODataFeed(ODataFeed.CUSTOMMETA_FEED_TITLE,
				getRequestUrl(), getBaseUrl());
		feed.setUpdated(new java.util.Date());
		// An empty list yields an empty feed; an exception from any buildEntry call aborts the
		// whole feed.
		for (CustomMetaValue cm : customMetaValue){
			feed.addEntry(buildEntry(cm, requiresNameSpaces));
		}

		return feed;
	}
	
	/**
	 * Gets the custom metas of a publication
	 */
	private List<CustomMetaValue> getCustomMetas(int publicationId) throws JPQLExecutionException{
		// Only the publication is fixed here; the request parameter map is passed along to
		// executeList.
		return JPQLExecutor.getExecutor(CustomMetaValue.class)
				.addParam("publicationId", publicationId)
				.executeList(getRequestParametersMap());
	}
	
	/**
	 * Gets the custom meta entry
	 */
	private static CustomMetaValue getCustomMeta(int customMetaValueId) throws JPQLExecutionException{
		// Uses execute instead of executeList and casts the single result; no request parameters
		// are applied to this key lookup.
		return (CustomMetaValue) JPQLExecutor.getExecutor(CustomMetaValue.class)
				.addParam("customMetaValueId", customMetaValueId)
				.execute();
	}
	
	/**
	 * Gets the custom meta entries based on a component
	 */
	private List<CustomMetaValue> getCustomMetaByComponent(int publicationId, int componentId) throws JPQLExecutionException{
		// The item id is paired with the fixed itemType 16 here, 1024 in the keyword query and 64
		// in the page query, so the three by-item queries differ only in that constant.
		return JPQLExecutor.getExecutor(CustomMetaValue.class)
				.addParam("publicationId", publicationId)
				.addParam("itemId", componentId).addParam("itemType", 16)
				.executeList(getRequestParametersMap());
	}
	
	/**
	 * Gets the custom meta entries based on a keyword
	 */
	private List<CustomMetaValue> getCustomMetaByKeywords(int publicationId, int keywordId) throws JPQLExecutionException{
		return JPQLExecutor.getExecutor(CustomMetaValue.class)
				.addParam("publicationId", publicationId)
				.addParam("itemId", keywordId).addParam("itemType", 1024)
				.executeList(getRequestParametersMap());
	}
	
	/**
	 * Gets the custom meta entries based on a page
	 */
	private List<CustomMetaValue> getCustomMetaByPages(int publicationId, int pageId) throws JPQLExecutionException{
		return JPQLExecutor.getExecutor(CustomMetaValue.class)
				.addParam("publicationId", publicationId)
				.addParam("itemId", pageId).addParam("itemType", 64)
				.executeList(getRequestParametersMap());
	}
	
	/**
	 * Gets all the custom meta entries
	 */
	private List<CustomMetaValue> getCustomMetas() throws JPQLExecutionException {
		// With no parameters added, only the request parameter map can narrow this query.
		return JPQLExecutor.getExecutor(CustomMetaValue.class).executeList(getRequestParametersMap());
	}

}
