/*
 * Builds a PageContent from one entry in XML or JSON form, reading its publication id, page id,
 * content and character set. parseEntity makes a new parser for each call and hands the input and
 * media type to the inherited parse. parseXML and parseJSON supply the two formats. In JSON,
 * PublicationId and PageId are required. The XML path sets whichever recognised elements it finds.
 */
package com.telmerex.webservices.odata.entityparsers;

import com.telmerex.storage.PageContent;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.validation.EntityParser;

import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PageContentParser extends EntityParser<PageContent> {
	/**
	 * Tags match with or without a namespace prefix, so both "m:PageId" and "PageId" match, but
	 * the pattern must cover the whole node name.
	 */
	private static final Pattern PUBLICATION_ID_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.PUBLICATION_ID.getName());
	private static final Pattern PAGE_ID_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.PAGE_ID.getName());
	private static final Pattern CONTENT_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.CONTENT.getName());
	private static final Pattern CHARSET_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.CHARSET.getName());

	private final Logger log = LoggerFactory.getLogger(PageContentParser.class);

	/**
	 * Private so that instances only come from parseEntity.
	 */
	private PageContentParser() {
		// left empty intentionally
	}

	/**
	 * This methods exposes a static API that is used to invoke the parsing
	 * functionality
	 * 
	 * @return an instance of the {@link PageContent} class that best describes
	 *         the entity contained within the inputString parameter
	 * @throws ODataParsingException
	 *             if anything goes wrong during the parsing of the inputString
	 *             parameter
	 */
	public static PageContent parseEntity(String inputString, ODataMediaType mediaType) throws ODataParsingException {
		return new PageContentParser().parse(inputString, mediaType);
	}

	@Override
	protected PageContent parseXML(String inputString) throws ODataParsingException {
		NodeList properties = extractXMLPropertyList(inputString);

		PageContent pc = new PageContent();
		for (int i = 0; i < properties.getLength(); i++) {
			Node child = properties.item(i);
			String nodeName = child.getNodeName();
			// Only element nodes count. Unrecognised elements are ignored, and a repeated element
			// overwrites the earlier value.
			if (Node.ELEMENT_NODE == child.getNodeType()) {
				if (PUBLICATION_ID_TAG_PATTERN.matcher(nodeName).matches()) {
					// Passes the property name along with the text so that the inherited helper
					// can name the field that failed.
					pc.setPublicationId(parseInt(child.getTextContent(), ODataEntryPropertyNames.PUBLICATION_ID.getName()));
				} else if (PAGE_ID_TAG_PATTERN.matcher(nodeName).matches()) {
					pc.setPageId(parseInt(child.getTextContent(), ODataEntryPropertyNames.PAGE_ID.getName()));
				} else if (CONTENT_TAG_PATTERN.matcher(nodeName).matches()) {
					// Content and CharSet go through the inherited parseString, which receives the
					// whole node rather than just its text.
					pc.setContent(parseString(child));
				} else if (CHARSET_TAG_PATTERN.matcher(nodeName).matches()) {
					pc.setCharSet(parseString(child));
				}
			}
		}
		log.debug("Parsed {} from input string.", pc);
		return pc;
	}

	@Override
	protected PageContent parseJSON(String inputString) throws ODataParsingException {
		JSONObject jsonObject = extractJSONProperties(inputString);
		try {
			PageContent pc = new PageContent();

			// A missing or non-integer PublicationId or PageId makes getInt throw, which ends in
			// ODataParsingException.
			pc.setPublicationId(jsonObject.getInt(ODataEntryPropertyNames.PUBLICATION_ID.getName()));
			pc.setPageId(jsonObject.getInt(ODataEntryPropertyNames.PAGE_ID.getName()));

			// An absent key or an explicit JSON null leaves Content or CharSet unset instead of
			// failing.
			if (!jsonObject.isNull(ODataEntryPropertyNames.CONTENT.getName())) {
				pc.setContent(jsonObject.getString(ODataEntryPropertyNames.CONTENT.getName()));
			}

			if (!jsonObject.isNull(ODataEntryPropertyNames.CHARSET.getName())) {
				pc.setCharSet(jsonObject.optString(ODataEntryPropertyNames.CHARSET.getName()));
			}

			log.debug("Parsed {} from input string.", pc);
			return pc;
		} catch (JSONException e) {
			log.debug("Could not find/parse one of the pageContent fields from the json input string.");
			// The original JSONException is attached as the cause.
			throw new ODataParsingException("Could not find/parse one of the pageContent fields from the json input string.", e);
		}
	}
}
