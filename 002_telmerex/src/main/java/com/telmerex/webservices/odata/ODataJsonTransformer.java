package com.telmerex.webservices.odata;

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

/**
 * Transforms the ODataBase response object into a JSON representation.
 *
 */
public class ODataJsonTransformer {

	private static final Logger LOG = LoggerFactory.getLogger(ODataJsonTransformer.class);
	private static final String EDIT_LINK = "edit";

	/**
	 * Constructs a JSON representation from an ODataBase object
	 * 
	 * @param baseUrl The URL of the service.
	 * @param odataBase The response object to transform into either an entry or feed.
	 * @return a string representing the ODataBase object.
	 */
	public static Object transformJSon(final String baseUrl, final ODataBase odataBase) {
		// Entries and feeds are wrapped in a top-level "d" object, which is closed after the
		// switch.
		StringBuilder responseBuilder = new StringBuilder("");
		responseBuilder.append("{ \"d\": ");

		switch (odataBase.getBaseType()) {
			case ENTRY:
				final ODataEntry entry = (ODataEntry) odataBase;
				responseBuilder.append(constructEntry(baseUrl, entry));
				break;
			case FEED:
				final ODataFeed feed = (ODataFeed) odataBase;
				responseBuilder.append(constructFeed(baseUrl, feed, false));
				break;
			case ERROR:
				final ODataErrorResponse error = (ODataErrorResponse) odataBase;
				// Errors return their own top-level "error" object, skipping both the "d" wrapper
				// and the closing brace.
				return constructError(error);
			default:
				// Any other base type is returned as the original object, not as a string, so
				// callers must handle both result kinds.
				return odataBase;
		}

		responseBuilder.append('}');

		
		return responseBuilder.toString();
	}

	/**
	 * Constructs a JSON representation from an ODataErrorResponse object
	 * 
	 * @param error The response object to transform into a string.
	 * @return a string representing the ODataErrorResponse object.
	 */
	private static String constructError(final ODataErrorResponse error) {
		final ODataErrorResponse.ODataErrorResponseMessage errorMessage = error.getODataErrorResponseMessage();

		StringBuilder errorBuilder = new StringBuilder("{\"error\":{\"code\":\"");
		// The error code is written between quotes as it is, without escaping.
		errorBuilder.append(error.getCode()).append("\",\"message\":{");

		// escapeString writes an unquoted null for a missing or empty language or message.
		errorBuilder.append("\"lang\":").append(escapeString(errorMessage.getXmlLang())).append(',');
		errorBuilder.append("\"value\":").append(escapeString(errorMessage.getMessage())).append("}}}");

		return errorBuilder.toString();
	}

	/**
	 * Constructs a JSON representation from an ODataService object
	 * 
	 * @param collectionsDocument The response object to transform from a string.
	 * @return a string representing the ODataService object.
	 */
	public static String constructRootCollections(final ODataService collectionsDocument) {
		// Only the collection titles are listed, as a JSON string array under "EntitySets".
		StringBuilder collectionResponseBuilder = new StringBuilder("{\"d\":{\"EntitySets\":[");

		boolean addSeparator = false;
		for (ODataService.ServiceCollection collectionElement : collectionsDocument.getWorkspace().getCollections()) {
			if (addSeparator) {
				collectionResponseBuilder.append(',');
			}
			collectionResponseBuilder.append('"').append(collectionElement.getCollectionTitle()).append('"');
			addSeparator = true;

		}

		collectionResponseBuilder.append("]}}");
		return collectionResponseBuilder.toString();
	}

	/**
	 * Convert a date value into a JSON Date string
	 * 
	 * @param date
	 * @return JSON Date string e.g. \"\\/Date(1323162066107-360)\\/\", the offset being in minutes
	 */
	public static String convertDate(Date date) {
		StringBuilder dateBuilder = new StringBuilder();

		if (date != null) {
			// Example: for a zone at UTC-6 the offset is -21600000 ms, which gives
			// "\/Date(1323162066107-360)\/".
			dateBuilder = new StringBuilder("\"\\/Date(");
			dateBuilder.append(date.getTime());

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);

			// The offset comes from the default time zone at that instant, so daylight saving time
			// is included.
			int offsetMilliseconds = calendar.getTimeZone().getOffset(date.getTime());
			if (offsetMilliseconds != 0) {
				// Integer division truncates toward zero; UTC-3:30 is -12600000 ms, which gives
				// -210 minutes.
				int offsetMinutes = offsetMilliseconds / (1000 * 60);
				if (offsetMinutes > 0) {
					// Negative offsets already carry their own minus sign, so only positive
					// offsets need a '+'.
					dateBuilder.append('+');
				}
				dateBuilder.append(offsetMinutes);

			}
			dateBuilder.append(")\\/\"");
		} else {
			// A null date becomes the JSON literal null, unquoted; a zero offset omits the suffix
			// entirely.
			dateBuilder.append("null");
		}
		return dateBuilder.toString();
	}

	/**
	 * Given a JSON string value, the function will escape any characters if required.
	 * 
	 * @param unEscapedString The string to escape
	 * @return The escaped string if required, otherwise the string representation of the unEscapedString.
	 */
	public static String escapeString(String unEscapedString) {
		StringBuilder stringBuilder = new StringBuilder();
		// An empty string is treated like null and rendered as the literal null, not "".
		if ((unEscapedString == null) || !StringUtils.isNotEmpty(unEscapedString)) {
			stringBuilder.append("null");
		} else {
			// Backslashes must be doubled first; otherwise the backslashes added by the later
			// replacements would be doubled again.
			unEscapedString = unEscapedString.replace("\\", "\\\\");
			unEscapedString = unEscapedString.replace("\"", "\\\"");
			unEscapedString = unEscapedString.replace("\n", "\\n");
			unEscapedString = unEscapedString.replace("\t", "\\t");
			unEscapedString = unEscapedString.replace("\r", "\\r");
			unEscapedString = unEscapedString.replace("\b", "\\b");
			unEscapedString = unEscapedString.replace("\f", "\\f");
			stringBuilder.append('"').append(escapeControlChars(unEscapedString)).append('"');
		}
		return stringBuilder.toString();
	}

	private static String escapeControlChars(final String value) {
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 0x20) {
				escaped.append(String.format("\\u%04x", (int) c));
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Construct a JSON feed object from a ODataFeed object
	 * 
	 * @param baseUrl
	 * @param feed
	 * @return the JSON representation of the feed
	 */
	private static String constructFeed(final String baseUrl, final ODataFeed feed, final boolean inlineFeed) {
		StringBuilder feedBuilder = new StringBuilder();
		if (!inlineFeed) {
			// Inline feeds are written as a bare array; only top-level feeds get the "results"
			// wrapper.
			feedBuilder.append("{\"results\":");
		}
		feedBuilder.append('[');
		// A feed with null entries renders as an empty array.
		if (feed.getEntries() != null) {
			boolean addSeparator = false;
			for (ODataEntry entry : feed.getEntries()) {
				if (addSeparator) {
					feedBuilder.append(',');
				}
				feedBuilder.append(constructEntry(baseUrl, entry));
				addSeparator = true;

			}

		}
		feedBuilder.append(']');

		if (!inlineFeed) {
			feedBuilder.append('}');
		}
		return feedBuilder.toString();
	}
	
	private static String constructEntry(final String baseUrl, final ODataEntry entry) {
		StringBuilder entryBuilder = new StringBuilder();
		// Each part after __metadata starts with its own comma, so properties and links can be
		// appended directly. The entry's category must be non-null.
		entryBuilder.append("{\"__metadata\":{\"uri\":");
		entryBuilder.append(escapeString(entry.getId()));
		entryBuilder.append(",\"type\":");
		entryBuilder.append(escapeString(entry.getCategory().getTerm()));
		entryBuilder.append('}');

		// Now do the properties.
		final PropertyWrapper propertyWrapper = entry.getPropertyWrapper();
		entryBuilder.append(getProperties(propertyWrapper));
		entryBuilder.append(getLinks(baseUrl, entry));
		entryBuilder.append('}');
		return entryBuilder.toString();
	}

	private static String getLinks(final String baseUrl, final ODataEntry entry) {
		StringBuilder linkBuilder = new StringBuilder();
		for (ODataLink link : entry.getLinks()) {
			// An inline feed takes precedence over an inline entry, and an inline link that has
			// neither is omitted.
			if (link.getLinkedFeed() != null) {
				ODataInlineFeed inlineFeed = link.getLinkedFeed();
				if (inlineFeed.getFeed() != null) {
					linkBuilder.append(",\"").append(link.getTitle()).append("\":");
					linkBuilder.append(constructFeed(baseUrl, inlineFeed.getFeed(), true));
				} else if (inlineFeed.getEntry() != null) {
					linkBuilder.append(",\"").append(link.getTitle()).append("\":");
					linkBuilder.append(constructEntry(baseUrl, inlineFeed.getEntry()));
				}
			} else {
				// Edit links are never rendered; every other non-inline link becomes a deferred
				// link whose uri is baseUrl followed by href. Each link's rel must be non-null.
				if (!link.getRel().equals(EDIT_LINK)) {
					linkBuilder.append(",\"").append(link.getTitle()).append("\":{\"__deferred\":{");
					linkBuilder.append("\"uri\":");
					linkBuilder.append(escapeString(baseUrl + link.getHref()));
					linkBuilder.append("}}");
				}
			}
		}
		return linkBuilder.toString();
	}

	/**
	 * Given a PropertyWrapper object a JSON representation is created from all the OData properties contained within the wrapper class.
	 * 
	 * @param propertyWrapper The property wrapper class to convert.
	 * @return a string containing the JSON representation of all the OData properties contained within a PropertyWrapper object.
	 */
	private static String getProperties(final PropertyWrapper propertyWrapper) {
		StringBuilder propertyBuilder = new StringBuilder();
		final PropertyDescriptor[] descriptors = BeanUtils.getPropertyDescriptors(propertyWrapper.getClass());

		for (PropertyDescriptor descriptor : descriptors) {
			final Method readMethod = descriptor.getReadMethod();
			// Only getters whose return type is ODataProperty or a supertype of it are considered.
			// Every bean property of the wrapper must have a getter, or readMethod is null.
			if (readMethod.getReturnType().isAssignableFrom(ODataProperty.class)) {
				XmlElement elementAnnotation = readMethod.getAnnotation(XmlElement.class);
				ODataProperty property = getODataProperty(readMethod, propertyWrapper);

				// Properties without an @XmlElement annotation on the getter, or whose getter
				// fails or returns null, are left out; the JSON name comes from the annotation.
				if ((property != null) && (elementAnnotation != null)) {
					propertyBuilder.append(",\"").append(elementAnnotation.name()).append("\":");
					if ((property.getType() != null) && showLiteral(property.getType()) && (property.getValue() != null)) {
						// Literal types are written unquoted, so an empty value has to become null
						// to keep the JSON valid.
						if (StringUtils.isNotEmpty(property.getValue())) {
							propertyBuilder.append(property.getValue());
						} else {
							propertyBuilder.append("null");
						}
					} else {
						// DateTime values are rendered from getDate(), not from the string value.
						if (ODataType.getTypeForString(property.getType()) == ODataType.DATETIME) {
							Date date = property.getDate();
							propertyBuilder.append(convertDate(date));
						} else {
							String propertyValue = property.getValue();
							propertyBuilder.append(escapeString(propertyValue));
						}
					}
				}
			}
		}
		return propertyBuilder.toString();
	}

	/**
	 * Wrapper class excpeption handling for calling the reflected property class method member
	 * 
	 * @param readMethod
	 * @param propertyWrapper
	 * @return
	 */
	private static ODataProperty getODataProperty(final Method readMethod, final PropertyWrapper propertyWrapper) {
		try {
			// Any reflection or cast failure is logged and yields null, which makes the caller
			// skip the property.
			return (ODataProperty) readMethod.invoke(propertyWrapper);
		} catch (IllegalArgumentException e) {
			LOG.error("Unable to load property of propertyWrapper", e);
		} catch (IllegalAccessException e) {
			LOG.error("Unable to load property of propertyWrapper", e);
		} catch (InvocationTargetException e) {
			LOG.error("Unable to load property of propertyWrapper", e);
		} catch (ClassCastException e) {
			LOG.error("Unable to load property of propertyWrapper", e);
		}

		return null;
	}

	/**
	 * Determines whether or not to show the string as a literal or to wrap it with quotes, see OData Spec.
	 * 
	 * @param value The type to check
	 * @return boolean True if literal required, false if quotes need to be wrapped.
	 */
	private static boolean showLiteral(final String value) {
		// The integer, boolean and decimal types are written as bare JSON literals; all other
		// types are quoted.
		switch (ODataType.getTypeForString(value)) {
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
