/*
 * Turns an OData resource path into a response object. The path is parsed into a chain of input
 * elements, and any leading property elements are skipped to reach the element whose resolver
 * fetches the entry, feed or error. If the first element was a property and resolution did not
 * fail, the `count`, `value` or named-property handlers pick the part to return. Otherwise, the
 * resolved object is returned as is, or as a JSON string when JSON is requested. Parse failures,
 * resolve failures and an empty path come back as error responses, and these are never turned into
 * JSON.
 */
package com.telmerex.webservices.odata.input.handler;

import com.telmerex.webservices.QueryException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.ODataInputParser;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataBaseType;
import com.telmerex.webservices.odata.model.ODataBinaryContent;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;
import com.telmerex.webservices.odata.model.ODataProperty;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ODataFeedRenderer
{
	private static Logger LOG = LoggerFactory.getLogger( ODataFeedRenderer.class );
	private static final String ENTRY_COUNT = "count";
	private static final String VALUE = "value";

	public static Object renderODataFeed( final String resourcePath, final Map<String, String> requestParams, final String baseUrl,
										  final String requestUrl, ODataMediaType mediaType )
	{
		try
		{
			final ODataInputElement element = ODataInputParser.parse( resourcePath );
			if ( element == null )
			{
				return new ODataErrorResponse( "", "No resource was requested" );
			}

			// Property elements chain to the element they belong to, so following the chain past
			// every property reaches the element that can resolve data.
			ODataInputElement lastResolveEntry = element;

			// if we have a property, then get the fundamental resolver. If the resource path had $value then it's still the final entry
			while ( lastResolveEntry.getType() == ODataInputElementType.ODATA_PROPERTY )
			{
				lastResolveEntry = lastResolveEntry.getChainedElement();
			}

			// The element is marked as selected before its resolver runs, so that `resolve` sees
			// which element of the chain is the target.
			lastResolveEntry.setSelectedElement( true );

			final ODataBase odataBase = lastResolveEntry.getResolver().resolve( requestParams, baseUrl, requestUrl );
			// The check looks at the first element, not the resolved one. An error result skips
			// property handling and falls through to the media-type branches, so it still reaches
			// the caller as an error object.
			if ( element.getType() == ODataInputElementType.ODATA_PROPERTY && odataBase.getBaseType() != ODataBaseType.ERROR )
			{
				return handleSelectedProperty( element, odataBase, mediaType );
			}
			else if (!ODataMediaType.APPLICATION_JSON.equals(mediaType))
			{
				return odataBase;
			}
			else
			{
				return ODataJsonTransformer.transformJSon(baseUrl, odataBase);
			}
		}
		catch ( QueryException e )
		{
			// Any `QueryException` becomes an error response with an empty code, whatever media
			// type was asked for.
			LOG.debug( "Could not retrieve entities.", e.getMessage() );
			return new ODataErrorResponse( "", e.getMessage() );
		}
	}

	@SuppressWarnings ("unchecked")
	private static Object handleSelectedProperty( final ODataInputElement element, final ODataBase resolvedResult,
												  final ODataMediaType mediaType)
	{
		// The identifier of the outermost element picks the handling: `count`, `value`, or
		// otherwise the name of an entry property.
		final String selectedProperty = element.getIdentifier( "Id" );
		// check for $count
		LOG.debug( "Handling selected property: " + selectedProperty );
		// For a count, a feed with 3 entries gives the string "3", and a feed whose entry list is
		// null gives "0".
		if ( selectedProperty.equals( ENTRY_COUNT ) )
		{
			if ( resolvedResult.getBaseType() == ODataBaseType.FEED )
			{
				final ODataFeed odataFeed = (ODataFeed) resolvedResult;
				if ( odataFeed.getEntries() != null )
				{
					return "" + ( (ODataFeed) resolvedResult ).getEntries().size();
				}
				else
				{
					return "0";
				}
			}
			else
			{
				return new ODataErrorResponse( "", "Count cannot be requested on an entry" );
			}
		}
		else if ( selectedProperty.equals( VALUE ) )
		{
			// check if resourcePath is $value
			return renderPropertyValue( element, resolvedResult );
		}
		//normal property request
		return renderProperty( resolvedResult, selectedProperty, mediaType);
	}

	/**
	 * Here `element` is the value element, and the element chained to it decides the result. If
	 * that element is a property, the raw value of that property on the resolved entry is
	 * returned. Otherwise, the binary content from that element's resolver is returned, or an
	 * error when it gives none.
	 */
	private static Object renderPropertyValue( final ODataInputElement element, final ODataBase resolvedResult )
	{
		if ( element.getChainedElement() != null && element.getChainedElement().getType() == ODataInputElementType.ODATA_PROPERTY )
		{
			final String selectedProperty = element.getChainedElement().getIdentifier( "Id" );
			if ( resolvedResult.getBaseType() == ODataBaseType.ENTRY )
			{
				// use getODataProperty
				LOG.debug( "Retrieving OData property value: {}", selectedProperty );
				final ODataProperty foundProperty = PropertyRenderer.getODataProperty( selectedProperty, (ODataEntry) resolvedResult );
				if ( foundProperty != null )
				{
					return foundProperty.getValue();
				}
				else
				{
					return new ODataErrorResponse( "", "Property '" + selectedProperty + "' could not be found on the selected Resource" );
				}
			}
			else
			{
				return new ODataErrorResponse( "", "Property '" + selectedProperty + "' $value cannot be requested on a Collection" );
			}
		}
		else
		{
			//handle binary
			final ODataBinaryContent binaryData =
					(ODataBinaryContent) element.getChainedElement().getResolver().getBinaryData();
			// A null from `getBinaryData` means the resource offers no stream, which is reported
			// as an error rather than an empty body.
			if ( binaryData != null )
			{
				return binaryData;
			}
			else
			{
				return new ODataErrorResponse( "", "This property doesn't support streams!" );
			}
		}
	}

	private static Object renderProperty( final ODataBase resolvedResult, final String selectedProperty, final ODataMediaType mediaType)
	{
		// check if resolved value is entry, if not -> invalid
		if ( resolvedResult.getBaseType() == ODataBaseType.ENTRY )
		{
			LOG.debug( "OData resourcePath property: {}", selectedProperty );
			// Only an entry has named properties, so the property name, entry and media type are
			// handed to `PropertyRenderer` for the actual output.
			return PropertyRenderer.renderProperties( selectedProperty, (ODataEntry) resolvedResult, mediaType);
		}
		else
		{
			return new ODataErrorResponse( "", "Property '" + selectedProperty + "' cannot be requested on a Collection" );
		}
	}

}
