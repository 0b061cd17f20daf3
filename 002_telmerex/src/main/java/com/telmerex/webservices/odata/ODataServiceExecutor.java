package com.telmerex.webservices.odata;

import com.telmerex.util.StringUtils;
import com.telmerex.webservices.QueryException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.ODataInputParser;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataBaseType;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;
import com.telmerex.webservices.odata.model.ODataProperty;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ODataServiceExecutor {

	private static Logger LOG = LoggerFactory.getLogger(ODataServiceExecutor.class);
	private static final String ACCEPT_HEADER = "Accept";
	private static final String ENTRY_COUNT = "count";
	private static final String VALUE = "value";

	/**
	 * Parses the resource path, resolves the selected element and renders the result.
	 * 
	 * @param resourcePath The type of the entity required
	 * @param urlParams Parameter information from the URL
	 * @param serviceUrl The URL of the service
	 * @param requestUrl the requesting servletPath (may be null)
	 * @param mediaType The media type of the response
	 * @return an ODataBase object (ODataEntry, ODataFeed, ODataErrorResponse) representing the request, or its string rendering
	 *         for JSON and selected properties.
	 */
	public static Object renderODataFeed(final String resourcePath, final Map<String, String> urlParams, final String serviceUrl, final String requestUrl, final MediaType mediaType) {
		try {
			ODataInputElement element = ODataInputParser.parse(resourcePath);

			// Leading property elements are skipped so that the first non-property element in the
			// chain is the one resolved. The chain must contain such an element, or
			// getChainedElement returns null and the loop fails.
			ODataInputElement lastResolveEntry = element;
			while (lastResolveEntry.getType() == ODataInputElementType.ODATA_PROPERTY) {
				lastResolveEntry = lastResolveEntry.getChainedElement();
			}
			lastResolveEntry.setSelectedElement(true);
			final ODataBase odataBase = lastResolveEntry.getResolver().resolve(urlParams, serviceUrl, requestUrl);

			// Property selection applies only when the first element is a property; error results
			// always go through the normal format handling.
			if ((element.getType() == ODataInputElementType.ODATA_PROPERTY) && (odataBase.getBaseType() != ODataBaseType.ERROR)) {
				return handleSelectedProperty(element, odataBase, mediaType);
			} else if (!MediaType.APPLICATION_JSON_TYPE.equals(mediaType)) {
				// Non-JSON results are returned as objects and serialized by the caller.
				return odataBase;
			} else {
				return ODataJsonTransformer.transformJSon(serviceUrl, odataBase);
			}

		} catch (QueryException e) {
			LOG.debug("Could not retrieve entities.", e.getMessage());
			// Query failures become an error response with an empty code instead of propagating.
			return new ODataErrorResponse("", e.getMessage());
		}
	}

	private static Object handleSelectedProperty(final ODataInputElement element, final ODataBase resolvedResult, final MediaType mediaType) {
		// The "Id" identifier of the leading property element holds the selected name, such as
		// "count", "value" or a property name.
		final String selectedProperty = element.getIdentifier("Id");
		LOG.debug("Handling selected property: " + selectedProperty);

		if (selectedProperty.equals(ENTRY_COUNT)) {
			if (resolvedResult.getBaseType() == ODataBaseType.FEED) {
				final ODataFeed odataFeed = (ODataFeed) resolvedResult;
				if (odataFeed.getEntries() != null) {
					// The count is returned as a plain string; a feed with null entries counts as
					// "0".
					return "" + ((ODataFeed) resolvedResult).getEntries().size();
				}
				return "0";
			} else {
				return new ODataErrorResponse("", "Count cannot be requested on an entry");
			}
		} else if (selectedProperty.equals(VALUE)) {
			// return a literal string value of the property.
			return renderPropertyValue(element, resolvedResult);
		}
		return renderProperty(resolvedResult, selectedProperty, mediaType);
	}

	private static Object renderPropertyValue(final ODataInputElement element, final ODataBase resolvedResult) {
		// Check that the requested resource to $value on is an property.
		if ((element.getChainedElement() != null) && (element.getChainedElement().getType() == ODataInputElementType.ODATA_PROPERTY)) {
			final String selectedProperty = element.getChainedElement().getIdentifier("Id");
			if (resolvedResult.getBaseType() == ODataBaseType.ENTRY) {
				LOG.debug("Retrieving OData property value: {}", selectedProperty);
				final ODataProperty foundProperty = PropertyRenderer.getODataProperty(selectedProperty, (ODataEntry) resolvedResult);
				if (foundProperty != null) {
					// Returns the raw value string, which may be null.
					return foundProperty.getValue();
				}

				return new ODataErrorResponse("", "Property '" + selectedProperty + "' could not be found on the selected Resource");
			} else {
				return new ODataErrorResponse("", "Property '" + selectedProperty + "' $value cannot be requested on a Collection");
			}
		}

		return new ODataErrorResponse("", "$value can only be requested on a property");
	}

	private static Object renderProperty(final ODataBase resolvedResult, final String selectedProperty, final MediaType mediaType) {
		if (resolvedResult.getBaseType() == ODataBaseType.ENTRY) {
			LOG.debug("OData resourcePath property: {}", selectedProperty);
			return PropertyRenderer.renderProperties(selectedProperty, (ODataEntry) resolvedResult, mediaType);
		} else {
			return new ODataErrorResponse("", "Property '" + selectedProperty + "' cannot be requested on a Collection");
		}
	}

	/**
	 * Gets the MediaType to return from the servlet request or format parameter.
	 * 
	 * @param servletRequest The servlet request containing the Header info.
	 * @param format The format required for the return value, null indicates no value supplied.
	 * @return The preferred response type
	 */
	protected static MediaType getAcceptMediaType(final HttpServletRequest servletRequest, final String format) {

		// An explicit format parameter takes precedence over the Accept header, and only the exact
		// value "json" selects JSON.
		if (StringUtils.isEmpty(format)) {

			final String acceptHeader = servletRequest.getHeader(ACCEPT_HEADER);
			// The Accept header must equal "application/json", ignoring case; a list or a header
			// with parameters falls back to Atom.
			if (StringUtils.isNotEmpty(acceptHeader) && acceptHeader.equalsIgnoreCase("application/json")) {
				return MediaType.APPLICATION_JSON_TYPE;

			}
		} else {
			if ("json".equals(format)) {
				return MediaType.APPLICATION_JSON_TYPE;
			}

		}

		return MediaType.APPLICATION_ATOM_XML_TYPE;
	}

	/**
	 * Gets the content type for the incoming request to then process the right type of input parsing
	 * 
	 * @param servletRequest The servlet request containing the Header info.
	 * @return The preferred response type
	 */
	protected static MediaType getContentType(final HttpServletRequest servletRequest) {
		// The request must carry a Content-Type header for it to be parsed.
		return MediaType.valueOf(servletRequest.getContentType());
	}

}
