package com.telmerex.webservices.odata.entityparsers;

import com.telmerex.storage.PageMeta;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;

import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.w3c.dom.Node;

/**
 * Only the page-specific properties are handled here. createSpecificObject supplies the PageMeta
 * that the two parseSpecificFields hooks fill.
 */
public class PageMetaParser extends ItemMetaParser<PageMeta> {
	private static final Pattern PAGE_PATH_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.PAGE_PATH.getName());
	private static final Pattern URL_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.URL.getName());
	private static final Pattern TEMPLATE_ID_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.TEMPLATE_ID.getName());

	private PageMetaParser() {
		// left empty intentionally
	}

	/**
	 * This methods exposes a static API that is used to invoke the parsing
	 * functionality
	 * 
	 * @return an instance of the {@link PageMeta} class that best describes
	 *         the entity contained within the inputString parameter
	 * @throws ODataParsingException
	 *             if anything goes wrong during the parsing of the inputString
	 *             parameter
	 */
	public static PageMeta parseEntity(String inputString,ODataMediaType mediaType) throws ODataParsingException {
		return new PageMetaParser().parse(inputString,mediaType);
	}

	@Override
	protected PageMeta createSpecificObject() {
		return new PageMeta();
	}

	@Override
	protected void parseSpecificFieldsXML(PageMeta pageMeta, Node child) throws ODataParsingException {
		String nodeName = child.getNodeName();
		if (PAGE_PATH_TAG_PATTERN.matcher(nodeName).matches()) {
			// PagePath is stored as the file name, matching its base entity name "fileName".
			pageMeta.setFileName(child.getTextContent());
		} else if (URL_TAG_PATTERN.matcher(nodeName).matches()) {
			pageMeta.setUrl(child.getTextContent());
		} else if (TEMPLATE_ID_TAG_PATTERN.matcher(nodeName).matches()) {
			pageMeta.setTemplateId(parseInt(child.getTextContent(), ODataEntryPropertyNames.TEMPLATE_ID.getName()));
		}
	}

	@Override
	protected void parseSpecificFieldsJSON(PageMeta pageMeta, JSONObject jsonObject) throws JSONException {
		// A missing key and an explicit JSON null both leave the field unset.
		if (!jsonObject.isNull(ODataEntryPropertyNames.PAGE_PATH.getName())) {
			pageMeta.setFileName(jsonObject.getString(ODataEntryPropertyNames.PAGE_PATH.getName()));
		}

		if (!jsonObject.isNull(ODataEntryPropertyNames.URL.getName())) {
			pageMeta.setUrl(jsonObject.getString(ODataEntryPropertyNames.URL.getName()));
		}

		// TemplateId is mandatory in JSON. A missing or non-numeric value throws JSONException to
		// the caller, while in XML an absent TemplateId is simply not set.
		pageMeta.setTemplateId(jsonObject.getInt(ODataEntryPropertyNames.TEMPLATE_ID.getName()));
	}
}
