/*
 * Looks up one named property of an OData entry and serializes only that property as a JSON or XML
 * string. renderProperties calls getODataProperty, which maps the requested name onto a bean
 * getter of the entry's property wrapper by reflection. It then passes the found property to the
 * JSON or XML builder that the media type selects. A lookup that gives null becomes an
 * ODataErrorResponse object instead of a string, so callers receive either a String or an error
 * response.
 */
package com.telmerex.webservices.odata.input.handler;

import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.PropertyWrapper;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public class PropertyRenderer
{

    private static final Logger LOG = LoggerFactory.getLogger(PropertyRenderer.class);

    public static Object renderProperties(String selectedProperty, ODataEntry odataEntry, ODataMediaType mediaType)
    {

        LOG.debug("Retrieving ODataproperty '" + selectedProperty + "' from Entry: " + odataEntry.getEntryType());

        ODataProperty odataProperty = getODataProperty(selectedProperty, odataEntry);

        if (odataProperty != null)
        {
            if(mediaType == ODataMediaType.APPLICATION_JSON)
            {
                LOG.debug("Found property '" + selectedProperty + "' rendering as JSON");
                return renderAsJson(selectedProperty, odataProperty);
            }
            else
            {
                LOG.debug("Found property '" + selectedProperty + "' rendering as XML");
                return renderAsXML(selectedProperty, odataProperty);
            }
        }
        // Reached both when the wrapper has no such bean property and when calling the getter
        // threw one of the caught exceptions, because getODataProperty returns null in both cases.
        return new ODataErrorResponse("", "Resource not found for property: '" + selectedProperty + "'");
    }

    public static ODataProperty getODataProperty(String selectedProperty, ODataEntry odataEntry)
    {
        PropertyWrapper propertyWrapper = odataEntry.getPropertyWrapper();

        LOG.debug("Retrieving ODataproperty '" + selectedProperty + "' from Entry: " + odataEntry.getEntryType());

        // Only the first character is lowercased to form the bean property name, so "Name" looks
        // up the "name" property and its getName read method; an empty selectedProperty makes
        // substring throw here.
        PropertyDescriptor descriptor = BeanUtils.getPropertyDescriptor(propertyWrapper.getClass(), selectedProperty.substring(0, 1).toLowerCase() + selectedProperty.substring(1));

        if (descriptor != null)
        {
            try
            {
                return (ODataProperty) descriptor.getReadMethod().invoke(propertyWrapper);
            }
            catch (InvocationTargetException e)
            {
                LOG.debug("Unable to invoke field: " + selectedProperty);
            }
            catch (IllegalArgumentException e)
            {
                LOG.debug("Unable to invoke field: " + selectedProperty);
            }
            catch (IllegalAccessException e)
            {
                LOG.debug("Unable to invoke field: " + selectedProperty);
            }
        }
        return null;
    }

    private static String renderAsJson(String propertyName, ODataProperty odataProperty)
    {
        StringBuilder jsonBuilder = new StringBuilder();

        // The output has the shape {"d" : {"Name": ...}}, and the property name is written exactly
        // as given, without escaping.
        jsonBuilder.append("{\"d\" : {\"").append(propertyName).append("\": ");

        // A non-null property becomes an escaped, quoted string, so value abc gives {"d" :
        // {"Name": "abc"}}.
        if(!odataProperty.isNull())
        {
            jsonBuilder.append("\"").append(ODataJsonTransformer.escapeCharacters(odataProperty.getValue())).append("\"}}");
        }
        else
        {
            // For a property flagged null, an empty value renders the JSON literal null, while a
            // non-empty value is written raw, without quotes or escaping.
            String value =  StringUtils.isEmpty(odataProperty.getValue()) ? "null" : odataProperty.getValue();
            jsonBuilder.append(value).append("}}");
        }
        return jsonBuilder.toString();
    }

    /**
     * Builds a standalone XML document whose root element is named after the property and declares
     * a default namespace and the d prefix; d:type is added only when a type is set.
     */
    private static String renderAsXML(String propertyName, ODataProperty odataProperty)
    {
        StringBuilder xmlBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        xmlBuilder.append("<").append(propertyName);
        xmlBuilder.append(" xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"");
        xmlBuilder.append(" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"");

        if(odataProperty.getType() != null)
        {
            xmlBuilder.append(" d:type=\"").append(odataProperty.getType()).append("\"");
        }
        if(!odataProperty.isNull())
        {
            xmlBuilder.append(">");
            // Names containing "Content" (case-sensitive) wrap the raw value in CDATA instead of
            // entity-escaping it.
            if(propertyName.contains("Content"))
            {
                xmlBuilder.append("<![CDATA[").append(odataProperty.getValue()).append("]]>");
            }
            else
            {
                xmlBuilder.append(escapeXml(odataProperty.getValue()));
            }
            xmlBuilder.append("</").append(propertyName).append(">");
        }
        else
        {
         // A null property renders as a self-closing element marked d:null="true", with no value
         // at all.
         xmlBuilder.append(" d:null=\"true\"").append("/>");
        }
        return xmlBuilder.toString();

    }

    /**
     * Replaces the five XML special characters with their predefined entities, so a<b & "c"
     * becomes a&lt;b &amp; &quot;c&quot;; a null value is returned as null.
     */
    private static String escapeXml(String value)
    {
        if (value == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray())
        {
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
