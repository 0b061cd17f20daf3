/*
 * Writes OData model objects as JSON text, built by hand with string builders. Entries and feeds
 * are wrapped in a `d` object, while errors get their own `error` object with no wrapper. Each
 * entry writes its `__metadata` block, then its properties, then its links. Properties are found
 * by reflection over the getters of a property wrapper. Links are either expanded inline, by
 * calling the feed and entry builders again, or written as deferred URIs. The string, date and
 * root-collection helpers are public, so other code can use the same formatting.
 */
package com.telmerex.webservices.odata.input.handler;

import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;
import com.telmerex.webservices.odata.model.ODataInlineFeed;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.root.ODataService;
import com.telmerex.webservices.odata.model.wrappers.PropertyWrapper;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public class ODataJsonTransformer
{

	private static final Logger LOG = LoggerFactory.getLogger( ODataJsonTransformer.class );

	private static final String EDIT_LINK = "edit";

	public static String transformJSon( final String baseUrl, final ODataBase odataBase )
	{
		StringBuilder responseBuilder = new StringBuilder( "" );

		responseBuilder.append( "{ \"d\": " );

		// Any base type other than entry, feed or error returns a plain message that is not JSON.
		switch ( odataBase.getBaseType() )
		{
			case ENTRY:
				final ODataEntry entry = (ODataEntry) odataBase;
				responseBuilder.append( constructEntry( baseUrl, entry) );
				break;
			case FEED:
				final ODataFeed feed = (ODataFeed) odataBase;
				responseBuilder.append( constructFeed( baseUrl, feed, false ) );
				break;
			case ERROR:
				final ODataErrorResponse error = (ODataErrorResponse) odataBase;
				// Error responses return at once, so the closing brace of `d` is never appended to
				// them.
				return constructError( error);
			default:
				return "Unable to transform to JSON, entry not in JSON format";
		}
		// This closes the `d` object opened above.
		responseBuilder.append( '}' );

		return responseBuilder.toString();
	}

	/**
	 * The code is placed between literal quotes as it is. The language and message pass through
	 * `escapeString`, so a null or empty message becomes JSON null.
	 */
	private static String constructError( final ODataErrorResponse error)
	{
		final ODataErrorResponse.ODataErrorResponseMessage errorMessage = error.getODataErrorResponseMessage();
		StringBuilder errorBuilder = new StringBuilder( "{\"error\":{\"code\":\"" );
		errorBuilder.append( error.getCode() ).append( "\",\"message\":{" );
		errorBuilder.append( "\"lang\":" ).append( escapeString( errorMessage.getXmlLang() ) ).append( ',' );
		errorBuilder.append( "\"value\":" ).append( escapeString( errorMessage.getMessage() ) ).append( "}}}" );
		return errorBuilder.toString();
	}

	/**
	 * Collection titles are written between quotes as they are. For example, collections A and B
	 * give `{"d":{"EntitySets":["A","B"]}}`.
	 */
	public static String constructRootCollections( ODataService collectionsDocument)
	{
		StringBuilder collectionResponseBuilder = new StringBuilder( "{\"d\":{\"EntitySets\":[" );
		boolean addSeparator = false;
		for ( ODataService.ServiceCollection collectionElement : collectionsDocument.getWorkspace().getCollections() )
		{
			if ( addSeparator )
			{
				collectionResponseBuilder.append( ',' );
			}
			collectionResponseBuilder.append( '\"' ).append( collectionElement.getCollectionTitle() ).append( '\"' );
			addSeparator = true;
		}
		collectionResponseBuilder.append( "]}}" );
		return collectionResponseBuilder.toString();
	}

	/**
	 * The date is written as its epoch milliseconds, followed by the offset in minutes of the JVM
	 * default time zone at that instant. For example, UTC+2 gives 7200000 ms, which becomes
	 * `+120`, and a negative offset such as -300 prints its own minus sign. A zero offset adds
	 * nothing, and null gives an unquoted null.
	 */
	public static String convertDate( Date date )
	{
		StringBuilder dateBuilder = new StringBuilder();
		if ( date != null )
		{
			dateBuilder = new StringBuilder( "\"\\/Date(" );
			dateBuilder.append( date.getTime() );
			final Calendar calendar = Calendar.getInstance();
			calendar.setTime( date);
			final int offsetMilliseconds = calendar.getTimeZone().getOffset( date.getTime());
			if ( offsetMilliseconds != 0 )
			{
				final int offsetMinutes = offsetMilliseconds / 60000;
				if (offsetMinutes > 0)
				{
					dateBuilder.append( '+' );
				}
				dateBuilder.append( offsetMinutes);
			}
			dateBuilder.append( ")\\/\"" );
		}
		else
		{
			dateBuilder.append( "null" );
		}
		return dateBuilder.toString();
	}

	/**
	 * Null and empty strings both become the unquoted literal null. Any other text is escaped and
	 * quoted, so `a"b` becomes `"a\"b"`.
	 */
	public static String escapeString( String unEscapedString )
	{
		StringBuilder stringBuilder = new StringBuilder();
		if ( unEscapedString != null && StringUtils.isNotEmpty( unEscapedString ) )
		{
			stringBuilder.append( '\"' ).append( escapeCharacters( unEscapedString ) ).append( '\"' );
		}
		else
		{
			stringBuilder.append( "null" );
		}
		return stringBuilder.toString();
	}

	/**
	 * The text of a JSON string without its quotes; null stays null. For example a"b becomes a\"b.
	 */
	static String escapeCharacters( String unEscapedString )
	{
		if ( unEscapedString == null )
		{
			return null;
		}
		// Backslashes must be doubled first. Otherwise, the backslashes added by the later
		// replacements would be doubled too.
		unEscapedString = unEscapedString.replace( "\\", "\\\\" );
		unEscapedString = unEscapedString.replace( "\"", "\\\"" );
		unEscapedString = unEscapedString.replace( "\n", "\\n" );
		unEscapedString = unEscapedString.replace( "\t", "\\t" );
		unEscapedString = unEscapedString.replace( "\r", "\\r" );
		unEscapedString = unEscapedString.replace( "\b", "\\b" );
		unEscapedString = unEscapedString.replace( "\f", "\\f" );
		return escapeControlChars( unEscapedString );
	}

	private static String escapeControlChars( final String value )
	{
		StringBuilder escaped = new StringBuilder( value.length() );
		for ( int i = 0; i < value.length(); i++ )
		{
			char c = value.charAt( i );
			if ( c < 0x20 )
			{
				escaped.append( String.format( "\\u%04x", (int) c ) );
			}
			else
			{
				escaped.append( c );
			}
		}
		return escaped.toString();
	}

	/**
	 * A top-level feed is wrapped as `{"results":[...]}`, while an inline feed is a bare array so
	 * it can sit under a link title. A null entry list gives an empty array.
	 */
	private static String constructFeed( final String baseUrl, final ODataFeed feed, final boolean inlineFeed )
	{
		StringBuilder feedBuilder = new StringBuilder();
		if ( !inlineFeed )
		{
			feedBuilder.append( "{\"results\":" );
		}
		boolean addSeparator;
		feedBuilder.append( '[' );
		if ( feed.getEntries() != null )
		{
			addSeparator = false;
			for ( ODataEntry entry : feed.getEntries() )
			{
				if ( addSeparator )
				{
					feedBuilder.append( ',' );
				}
				feedBuilder.append( constructEntry( baseUrl, entry) );
				addSeparator = true;
			}
		}
		feedBuilder.append( ']' );
		if ( !inlineFeed )
		{
			feedBuilder.append( '}' );
		}
		return feedBuilder.toString();
	}

	/**
	 * The object opens with `__metadata`, and the property and link fragments each begin with
	 * their own comma. Either fragment may therefore be empty without breaking the JSON.
	 */
	private static String constructEntry( final String baseUrl, final ODataEntry entry )
	{
		StringBuilder entryBuilder = new StringBuilder();
		// __metadata
		entryBuilder.append( "{\"__metadata\":{\"uri\":" );
		entryBuilder.append( escapeString( entry.getId() ) );
		entryBuilder.append( ",\"type\":" );
		entryBuilder.append( escapeString( entry.getCategory().getTerm() ) );
		entryBuilder.append( '}' );

		// A media link entry (BinaryContents) holds its properties on the entry, not in its content.
		final PropertyWrapper propertyWrapper = entry.getProperties() != null ? entry.getProperties() : entry.getPropertyWrapper();
		// properties
		entryBuilder.append( getProperties( propertyWrapper ) );
		// links
		entryBuilder.append( getLinks( baseUrl, entry ) );
		// end entry
		entryBuilder.append( '}' );
		return entryBuilder.toString();
	}

	/**
	 * An inline feed becomes `"title":[...]` and an inline entry becomes `"title":{...}`. An
	 * inline container holding neither writes nothing. A link with nothing inline becomes a
	 * deferred object whose URI is the base URL joined to the href, except for links whose rel is
	 * `edit`, which are left out.
	 */
	private static String getLinks( final String baseUrl, final ODataEntry entry )
	{
		StringBuilder linkBuilder = new StringBuilder( );
		for ( ODataLink link : entry.getLinks() )
		{
			if ( link.getLinkedFeed() != null )
			{
				ODataInlineFeed inlineFeed = link.getLinkedFeed();

				if ( inlineFeed.getFeed() != null )
				{
					linkBuilder.append( ",\"" ).append( link.getTitle() ).append( "\":" );
					linkBuilder.append( constructFeed( baseUrl, inlineFeed.getFeed(), true ) );
				}
				else if ( inlineFeed.getEntry() != null )
				{
					linkBuilder.append( ",\"" ).append( link.getTitle() ).append( "\":" );
					linkBuilder.append( constructEntry( baseUrl, inlineFeed.getEntry()) );
				}
			}
			else
			{
				if ( !link.getRel().equals( EDIT_LINK ) )
				{
					linkBuilder.append( ",\"" ).append( link.getTitle() ).append( "\":{\"__deferred\":{" );
					linkBuilder.append( "\"uri\":" );
					linkBuilder.append( escapeString(baseUrl + link.getHref()) );
					linkBuilder.append( "}}" );
				}
			}
		}
		return linkBuilder.toString();
	}

	private static String getProperties( final PropertyWrapper propertyWrapper )
	{
		StringBuilder propertyBuilder = new StringBuilder( );
		final PropertyDescriptor[] propertyDescriptors = BeanUtils.getPropertyDescriptors( propertyWrapper.getClass() );
		for ( PropertyDescriptor propertyDescriptor : propertyDescriptors )
		{
			final Method readMethod = propertyDescriptor.getReadMethod();
			if ( readMethod.getReturnType().isAssignableFrom( ODataProperty.class) )
			{
				final XmlElement elementAnnotation = readMethod.getAnnotation( XmlElement.class);
				final ODataProperty property = getODataProperty( readMethod, propertyWrapper );

				if ( property != null && elementAnnotation != null)
				{
					propertyBuilder.append( ",\"" ).append( elementAnnotation.name() ).append( "\":" );
					// Numeric and boolean values go in unquoted, for example Int32 "42" becomes
					// 42, and an empty value becomes null. A literal type with a null value falls
					// through to the later branches and ends as null.
					if ( property.getType() != null && (showLiteral( property.getType() ) && property.getValue() != null) )
					{
						if ( StringUtils.isNotEmpty( property.getValue() ) )
						{
							propertyBuilder.append( property.getValue() );
						}
						else
						{
							propertyBuilder.append( "null" );
						}
					}
					else if ( ODataType.getTypeForString( property.getType()) == ODataType.DATETIME )
					{
						Date date = property.getDate();
						propertyBuilder.append( convertDate( date  ) );
					}
					else
					{
						String propertyValue = property.getValue();
						propertyBuilder.append( escapeString( propertyValue ) );
					}

				}
			}
		}
		return propertyBuilder.toString();
	}

	/**
	 * Any reflection failure is logged and gives null, which `getProperties` skips. A
	 * `ClassCastException` arises when a getter typed as a supertype returns something other than
	 * an `ODataProperty`.
	 */
	private static ODataProperty getODataProperty( Method readMethod, PropertyWrapper propertyWrapper )
	{
		try
		{
			return (ODataProperty) readMethod.invoke( propertyWrapper );
		}
		catch ( IllegalArgumentException e )
		{
			LOG.error( "Unable to load property of propertyWrapper", e);
		}
		catch ( IllegalAccessException e )
		{
			LOG.error( "Unable to load property of propertyWrapper", e);
		}
		catch ( InvocationTargetException e )
		{
			LOG.error( "Unable to load property of propertyWrapper", e);
		}
		catch ( ClassCastException e )
		{
			LOG.error( "Unable to load property of propertyWrapper", e );
		}
		return null;
	}

	/**
	 * Just these five types (Int16, Int32, Int64, Boolean and Decimal) are written as bare JSON
	 * literals.
	 */
	private static boolean showLiteral( String type )
	{
		switch ( ODataType.getTypeForString( type) )
		{
			case INT16:
				return true;
			case INT32:
				return true;
			case INT64:
				return true;
			case BOOLEAN:
				return true;
			case DECIMAL:
				return true;
			default:
				return false;
		}
	}

}
