/*
 * Finds one named property on an entry's property wrapper by reflection and renders it on its own
 * as JSON or as an XML document, or returns an error response when no such property exists.
 * ODataServiceExecutor calls getODataProperty directly for $value and renderProperties for a plain
 * property segment.
 */
package com.telmerex.webservices.odata;

import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.PropertyWrapper;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;

import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public class PropertyRenderer {

	private static final Logger LOG = LoggerFactory.getLogger(PropertyRenderer.class);

	/**
	 * Returns a String on success and an ODataErrorResponse otherwise. The JSON test compares by
	 * identity, so only the APPLICATION_JSON_TYPE constant itself selects JSON, and any other
	 * MediaType object renders as XML.
	 */
	public static Object renderProperties(final String selectedProperty, final ODataEntry odataEntry, final MediaType mediaType) {
		LOG.debug("Retrieving ODataproperty '" + selectedProperty + "' from Entry: " + odataEntry.getEntryType());
		final ODataProperty odataProperty = getODataProperty(selectedProperty, odataEntry);

		if (odataProperty != null) {
			if (mediaType == MediaType.APPLICATION_JSON_TYPE) {
				LOG.debug("Found property '" + selectedProperty + "' rendering as JSON");
				return renderAsJson(selectedProperty, odataProperty);
			} else {
				LOG.debug("Found property '" + selectedProperty + "' rendering as XML");
				return renderAsXML(selectedProperty, odataProperty);
			}
		}

		return new ODataErrorResponse("", "Resource not found for property: '" + selectedProperty + "'");
	}

	/**
	 * Retrieve the selected property from the ODataEntry object. Perform a via reflection get
	 * 
	 * @param selectedProperty The property required
	 * @param odataEntry the object containing the property
	 * @return The selected ODataProperty or null if one is not found.
	 */
	public static ODataProperty getODataProperty(final String selectedProperty, final ODataEntry odataEntry) {
		final PropertyWrapper propertyWrapper = odataEntry.getPropertyWrapper();

		LOG.debug("Retrieving ODataproperty '" + selectedProperty + "' from Entry: " + odataEntry.getEntryType());

		// Lower-cases only the first character to form the bean property name, so "Title" looks up
		// "title". An empty selectedProperty makes substring throw, and an unknown name gives a
		// null descriptor and so a null result.
		final PropertyDescriptor descriptor = BeanUtils.getPropertyDescriptor(propertyWrapper.getClass(),
				selectedProperty.substring(0, 1).toLowerCase() + selectedProperty.substring(1));
		if (descriptor != null) {
			try {
				// Reflection failures are logged at debug level and return null, the same result
				// as a missing property, so callers cannot tell the two cases apart.
				return (ODataProperty) descriptor.getReadMethod().invoke(propertyWrapper);
			} catch (InvocationTargetException e) {
				LOG.debug("Unable to invoke field: " + selectedProperty);
				return null;
			} catch (IllegalArgumentException e) {
				LOG.debug("Unable to invoke field: " + selectedProperty);
				return null;
			} catch (IllegalAccessException e) {
				LOG.debug("Unable to invoke field: " + selectedProperty);
				return null;
			}
		}
		return null;
	}

	/**
	 * Return the property as JSON data. This will be in the format:
	 * 
	 * { "d" : {"ID0002" : "Data String"} }
	 * 
	 * @param propertyName
	 * @param odataProperty
	 * @return
	 */
	private static String renderAsJson(final String propertyName, final ODataProperty odataProperty) {
		final StringBuilder jsonBuilder = new StringBuilder();

		// Example: name Title with value a"b gives {"d" : {"Title": "a\"b"}}.
		jsonBuilder.append("{\"d\" : {\"").append(escapeJsonText(propertyName)).append("\": ");
		if (!odataProperty.isNull()) {
			jsonBuilder.append("\"").append(escapeJsonText(odataProperty.getValue())).append("\"}}");
		} else {
			// A null property is written unquoted: the literal null when its value is null or
			// empty, otherwise the stored value as it is.
			String value = StringUtils.isEmpty(odataProperty.getValue()) ? "null" : odataProperty.getValue();
			jsonBuilder.append(value).append("}}");
		}

		return jsonBuilder.toString();
	}

	private static String renderAsXML(final String propertyName, final ODataProperty odataProperty) {
		final StringBuilder xmlBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");

		xmlBuilder.append("<").append(propertyName);
		xmlBuilder.append(" xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"");
		xmlBuilder.append(" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"");

		if (odataProperty.getType() != null) {
			xmlBuilder.append(" d:type=\"").append(escapeXmlText(odataProperty.getType())).append("\"");
		}

		if (!odataProperty.isNull()) {
			xmlBuilder.append(">");
			// Names containing Content are wrapped in CDATA, and any ]]> inside is split across
			// two sections so it cannot end the section early: a]]>b becomes
			// <![CDATA[a]]]]><![CDATA[>b]]>.
			if (propertyName.contains("Content")) {
				xmlBuilder.append("<![CDATA[").append(String.valueOf(odataProperty.getValue()).replace("]]>", "]]]]><![CDATA[>"))
						.append("]]>");
			} else {
				xmlBuilder.append(escapeXmlText(odataProperty.getValue()));
			}

			xmlBuilder.append("</").append(propertyName).append(">");
		} else {
			// A null property becomes a self-closing element carrying d:null="true" and has no
			// text content.
			xmlBuilder.append(" d:null=\"true\"").append("/>");
		}

		return xmlBuilder.toString();
	}

	private static String escapeJsonText(final String value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\t", "\\t")
				.replace("\r", "\\r").replace("\b", "\\b").replace("\f", "\\f").replace("<", "\\u003c").replace(">", "\\u003e");
	}

	/**
	 * Ampersand is replaced first so that the entities added by the later replacements are not
	 * escaped a second time.
	 */
	private static String escapeXmlText(final String value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
