package com.telmerex.webservices.odata.batching.parser;

import com.telmerex.webservices.QueryException;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputParser;
import com.telmerex.webservices.odata.input.handler.ODataEntityRelationElement;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class contains supporting methods for parsing during the restoration of a Batch request
 *
 */

public class ParsingUtility {
    /**
     * Resolves the target of a $links request body: a content-id reference (starting with $) is kept as data,
     * otherwise the URI is parsed into the target id.
     *
     * @param xml the XML body of the $links request
     * @return the target of the relation
     * @throws QueryException
     * @throws ODataParsingException
     * @throws IOException
     */
    public static ODataEntityRelationElement resolveLinkRelationToEntity(String xml)
            throws QueryException, ODataParsingException, IOException {
        ODataEntityRelationElement relationElement = null;
        try {
            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            // Reject DTDs and external entities in request bodies
            dbfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbfac.setXIncludeAware(false);
            dbfac.setExpandEntityReferences(false);

            DocumentBuilder docBuilder = dbfac.newDocumentBuilder();

            // An empty or malformed body raises SAXException, rethrown as ODataParsingException.
            final Document doc = docBuilder.parse(new InputSource(new StringReader(xml)));
            String identifier = doc.getDocumentElement().getTextContent();

            relationElement = new ODataEntityRelationElement();
            // A reference like "$2" points at another part's Content-ID and is kept as data for
            // later resolution.
            if (!identifier.startsWith("$")) {
                ODataInputElement idInputElementType =
                        ODataInputParser.parse(identifier.substring(identifier.lastIndexOf(".svc/") + 5));
                relationElement.setIdInputElementType(idInputElementType);
            } else {
                relationElement.setData(identifier);
            }
            return relationElement;
        } catch (IOException ie) {
            throw ie;
        } catch (SAXException e) {
            throw new ODataParsingException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ODataParsingException(e.getMessage());
        }

    }
}
