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

public class ParsingUtility {

    /**
     * Reads the root element's text as a link target. Text starting with "$" is kept as raw data.
     * Otherwise the path after the last ".svc/" is parsed, so ".../x.svc/Pages(12)" becomes
     * "Pages(12)"; text without ".svc/", such as "Pages(12)", is parsed whole.
     */
    public static ODataEntityRelationElement resolveLinkRelationToEntity(String xml)
	    throws QueryException, ODataParsingException, IOException {

	ODataEntityRelationElement relationElement = null;
	try {
	    DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
	    // reject DOCTYPE declarations so no external entities get resolved
	    dbfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    dbfac.setExpandEntityReferences(false);
	    DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
	    Document doc = docBuilder.parse(new InputSource(new StringReader(xml)));
	    String identifier = doc.getDocumentElement().getTextContent();
	    relationElement = new ODataEntityRelationElement();

	    if (!identifier.startsWith("$")) {
		int svcIndex = identifier.lastIndexOf(".svc/");
		ODataInputElement idInputElementType = ODataInputParser.parse(svcIndex < 0 ? identifier
			: identifier.substring(svcIndex + 5)); // +5 represents the length of ".svc/"
		relationElement.setIdInputElementType(idInputElementType);
	    } else {
		relationElement.setData(identifier);
	    }

	} catch (SAXException | ParserConfigurationException e) {
	    // Only SAX and configuration failures are wrapped here; IOException propagates as
	    // declared.
	    throw new ODataParsingException(e.getMessage());
	}
	return relationElement;
    }
}
