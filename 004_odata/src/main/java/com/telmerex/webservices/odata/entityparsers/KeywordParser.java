/*
 * Turns one Keyword entry, given as an XML property list or a JSON object, into a Keyword. The
 * static parseEntity creates a fresh parser and calls the inherited parse with the media type;
 * parseXML and parseJSON are the format-specific overrides this class supplies for it. Both look
 * properties up by the names in ODataEntryPropertyNames, and parse failures reach callers as
 * ODataParsingException. The XML path accepts any subset of the known properties and ignores the
 * rest. The JSON path requires the numeric ones and treats the text and boolean ones as optional.
 */
package com.telmerex.webservices.odata.entityparsers;

import com.telmerex.storage.Keyword;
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

public class KeywordParser extends EntityParser<Keyword> {
	/**
	 * Each tag pattern accepts the property name alone or after one namespace prefix. Because
	 * matches() must cover the whole node name, "Id" and "d:Id" match ID_TAG_PATTERN, but
	 * "PublicationId" does not.
	 */
	private static final Pattern ID_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.ID.getName());
	private static final Pattern PUBLICATION_ID_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.PUBLICATION_ID.getName());
	private static final Pattern TITLE_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.TITLE.getName());
	private static final Pattern DESCRIPTION_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.DESCRIPTION.getName());
	private static final Pattern TAXONOMY_ID_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.TAXONOMY_ID.getName());
	private static final Pattern HAS_CHILDREN_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.HAS_CHILDREN.getName());
	private static final Pattern ABSTRACT_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.ABSTRACT.getName());
	private static final Pattern NAVIGABLE_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.NAVIGABLE.getName());
	private static final Pattern KEY_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.KEY.getName());
	private static final Pattern DEPTH_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.DEPTH.getName());
	private static final Pattern ITEM_TYPE_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.ITEM_TYPE.getName());
	private static final Pattern TOTAL_RELATED_ITEMS_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.TOTAL_RELATED_ITEMS.getName());

	private final Logger log = LoggerFactory.getLogger(KeywordParser.class);

	/**
	 * Private so that instances only come from parseEntity, which builds a new one for every call.
	 */
	private KeywordParser() {
		// left empty intentionally
	}

	/**
	 * This methods exposes a static API that is used to invoke the parsing
	 * functionality
	 * 
	 * @return an instance of the {@link Keyword} class that best describes
	 *         the entity contained within the inputString parameter
	 * @throws ODataParsingException
	 *             if anything goes wrong during the parsing of the inputString
	 *             parameter
	 */
	public static Keyword parseEntity(String inputString, ODataMediaType mediaType) throws ODataParsingException {
		return new KeywordParser().parse(inputString, mediaType);
	}

	@Override
	protected Keyword parseXML(String inputString) throws ODataParsingException {
		// Elements are read in document order. If a property appears twice, the later value
		// overwrites the earlier one, and an absent property leaves the Keyword's default in
		// place.
		NodeList properties = extractXMLPropertyList(inputString);

		Keyword kw = new Keyword();
		for (int i = 0; i < properties.getLength(); i++) {
			Node child = properties.item(i);
			String nodeName = child.getNodeName();
			// Non-element children, such as whitespace text between tags, are skipped, and
			// elements that match none of the patterns below fall through without effect.
			if (Node.ELEMENT_NODE == child.getNodeType()) {
				if (ID_TAG_PATTERN.matcher(nodeName).matches()) {
					// The property name is passed along with the text so that the inherited
					// numeric and boolean helpers can name the field that failed.
					kw.setId(parseInt(child.getTextContent(), ODataEntryPropertyNames.ID.getName()));
				} else if (PUBLICATION_ID_TAG_PATTERN.matcher(nodeName).matches()) {
					kw.setPublicationId(parseInt(child.getTextContent(), ODataEntryPropertyNames.PUBLICATION_ID.getName()));
				} else if (TITLE_TAG_PATTERN.matcher(nodeName).matches()) {
					// The Title property fills the Keyword's name.
					kw.setName(child.getTextContent());
				} else if (DESCRIPTION_TAG_PATTERN.matcher(nodeName).matches()) {
					kw.setDescription(child.getTextContent());
				} else if (TAXONOMY_ID_TAG_PATTERN.matcher(nodeName).matches()) {
					kw.setTaxonomyId(parseInt(child.getTextContent(), ODataEntryPropertyNames.TAXONOMY_ID.getName()));
				} else if (HAS_CHILDREN_TAG_PATTERN.matcher(nodeName).matches()) {
					kw.setHasChildren(parseBoolean(child.getTextContent(), ODataEntryPropertyNames.HAS_CHILDREN.getName()));
				} else if (ABSTRACT_TAG_PATTERN.matcher(nodeName).matches()) {
					kw.setAbstract(parseBoolean(child.getTextContent(), ODataEntryPropertyNames.ABSTRACT.getName()));
				} else if (NAVIGABLE_TAG_PATTERN.matcher(nodeName).matches()) {
					kw.setNavigable(parseBoolean(child.getTextContent(), ODataEntryPropertyNames.NAVIGABLE.getName()));
				} else if (KEY_TAG_PATTERN.matcher(nodeName).matches()) {
					kw.setKey(child.getTextContent());
				} else if (DEPTH_TAG_PATTERN.matcher(nodeName).matches()) {
					kw.setDepth(parseInt(child.getTextContent(), ODataEntryPropertyNames.DEPTH.getName()));
				} else if (ITEM_TYPE_TAG_PATTERN.matcher(nodeName).matches()) {
					kw.setItemType(parseInt(child.getTextContent(), ODataEntryPropertyNames.ITEM_TYPE.getName()));
				} else if (TOTAL_RELATED_ITEMS_TAG_PATTERN.matcher(nodeName).matches()) {
					kw.setTotalRelatedItems(parseInt(child.getTextContent(), ODataEntryPropertyNames.TOTAL_RELATED_ITEMS.getName()));
				}
			}
		}
		// Logs the result through the Keyword's toString, and only at debug level.
		log.debug("Parsed {} from input string.", kw);
		return kw;
	}

	@Override
	protected Keyword parseJSON(String inputString) throws ODataParsingException {
		// Unlike the XML path, a missing or non-numeric Id, PublicationId, TaxonomyId, Depth,
		// ItemType or TotalRelatedItems makes getInt throw, and the catch below turns that into
		// ODataParsingException.
		JSONObject jsonObject = extractJSONProperties(inputString);
		try {
			Keyword kw = new Keyword();

			kw.setId(jsonObject.getInt(ODataEntryPropertyNames.ID.getName()));
			kw.setPublicationId(jsonObject.getInt(ODataEntryPropertyNames.PUBLICATION_ID.getName()));

			// isNull is true both for an absent key and for an explicit JSON null, so in either
			// case these optional properties are left unset rather than failing.
			if (!jsonObject.isNull(ODataEntryPropertyNames.TITLE.getName())) {
				kw.setName(jsonObject.getString(ODataEntryPropertyNames.TITLE.getName()));
			}

			if (!jsonObject.isNull(ODataEntryPropertyNames.DESCRIPTION.getName())) {
				kw.setDescription(jsonObject.getString(ODataEntryPropertyNames.DESCRIPTION.getName()));
			}

			kw.setTaxonomyId(jsonObject.getInt(ODataEntryPropertyNames.TAXONOMY_ID.getName()));

			if (!jsonObject.isNull(ODataEntryPropertyNames.HAS_CHILDREN.getName())) {
				kw.setHasChildren(jsonObject.getBoolean(ODataEntryPropertyNames.HAS_CHILDREN.getName()));
			}

			if (!jsonObject.isNull(ODataEntryPropertyNames.ABSTRACT.getName())) {
				kw.setAbstract(jsonObject.getBoolean(ODataEntryPropertyNames.ABSTRACT.getName()));
			}

			if (!jsonObject.isNull(ODataEntryPropertyNames.NAVIGABLE.getName())) {
				kw.setNavigable(jsonObject.getBoolean(ODataEntryPropertyNames.NAVIGABLE.getName()));
			}

			if (!jsonObject.isNull(ODataEntryPropertyNames.KEY.getName())) {
				kw.setKey(jsonObject.getString(ODataEntryPropertyNames.KEY.getName()));
			}

			kw.setDepth(jsonObject.getInt(ODataEntryPropertyNames.DEPTH.getName()));
			kw.setItemType(jsonObject.getInt(ODataEntryPropertyNames.ITEM_TYPE.getName()));
			kw.setTotalRelatedItems(jsonObject.getInt(ODataEntryPropertyNames.TOTAL_RELATED_ITEMS.getName()));

			log.debug("Parsed {} from input string.", kw);
			return kw;
		} catch (JSONException e) {
			log.debug("Could not find/parse one of the Keyword fields from the json input string.");
			// The JSONException is kept as the cause, so the underlying lookup failure stays
			// available to callers.
			throw new ODataParsingException("Could not find/parse one of the Keyword fields from the json input string.", e);
		}
	}
}
