/*
 * Pairs each entry property name, as it appears in XML tags and JSON keys, with the matching
 * property name on the base entity. The parsers build their tag patterns and JSON lookups from
 * getName.
 */
package com.telmerex.webservices.odata.entityparsers;

/**
 * Enum containing the property names of an http://www.w3.org/2005/Atom feed
 * entry<br>
 * <br>
 * The format is: <b>Property Name</b> <i>Base Entity Property Name</i><br>
 * <br>
 * <b>Property Name</b> the name of the property in the entry<br>
 * <i>Base Entity Property Name</i> the name of the property as defined in the
 * base entity<br>
 *
 */
public enum ODataEntryPropertyNames {
	ABSTRACT("Abstract", "isAbstract"),
	AUTHOR("Author", "trustee"),
	BINARY_ID("BinaryId", "binaryId"),
	BINARY_TYPE("Type", "binaryType"),
	BINARY_VARIANT_ID("VariantId", "binaryVariantId"),
	CHARSET("CharSet", "charSet"),
	COMPONENT_ID("ComponentId", "componentId"),
	CONTENT("Content", "content"),
	CREATION_DATE("CreationDate", "creationDate"),
	/**
	 * Shares the entry name "Id" with ID, so getName values are not unique and cannot identify a
	 * constant on their own. VARIANT_ID and BINARY_VARIANT_ID likewise share "VariantId".
	 */
	CUSTOM_META_VALUE_ID("Id", "customMetaValueId"),
	DATE_VALUE("DateValue", "dateValue"),
	DEPTH("Depth", "depth"),
	DESCRIPTION("Description", "description"),
	FLOAT_VALUE("FloatValue", "floatValue"),
	HAS_CHILDREN("HasChildren", "hasChildren"),
	ID("Id", "id"),
	INITIAL_PUBLISH_DATE("InitialPublishDate", "initialPublishDate"),
	IS_COMPONENT("IsComponent", "isComponent"),
	IS_MULTIMEDIA("IsMultimedia", "isMultimedia"),
	ITEM_ID("ItemId", "itemId"),
	ITEM_TYPE("ItemType", "itemType"),
	KEY("Key", "key"),
	KEY_NAME("KeyName", "keyName"),
	LAST_PUBLISH_DATE("LastPublishDate", "lastPublishDate"),
	MAJOR_VERSION("MajorVersion", "majorVersion"),
	MINOR_VERSION("MinorVersion", "minorVersion"),
	MODIFICATION_DATE("ModificationDate", "modificationDate"),
	NAVIGABLE("Navigable", "isNavigable"),
	OUTPUT_FORMAT("OutputFormat", "outputFormat"),
	OWNING_PUBLICATION("OwningPublication", "owningPublication"),
	PAGE_ID("PageId", "pageId"),
	/**
	 * Here the entry name differs from the base name: PagePath feeds PageMetaParser's setFileName.
	 */
	PAGE_PATH("PagePath", "fileName"),
	PATH("Path", "path"),
	/**
	 * CONTENT and PRESENTATION_CONTENT map to the same base property, as do URL and URL_PATH, so
	 * the base name is not unique either.
	 */
	PRESENTATION_CONTENT("PresentationContent", "content"),
	PUBLICATION_ID("PublicationId", "publicationId"),
	SCHEMA_ID("SchemaId", "schemaId"),
	STRING_VALUE("StringValue", "stringValue"),
	TAXONOMY_ID("TaxonomyId", "taxonomyId"),
	TEMPLATE_ID("TemplateId", "templateId"),
	TITLE("Title", "title"),
	TOTAL_RELATED_ITEMS("TotalRelatedItems", "totalRelatedItems"),
	URL("Url", "url"),
	URL_PATH("URLPath", "url"),
	VARIANT_ID("VariantId", "variantId");
	
	/**
	 * Both are set once by the constructor and only read afterwards.
	 */
	private String name, baseEntityPropertyName;

	ODataEntryPropertyNames(String name, String baseEntityPropertyName) {
		this.name = name;
		this.baseEntityPropertyName = baseEntityPropertyName;
	}

	public String getBaseEntityPropertyName() {
		return baseEntityPropertyName;
	}

	public String getName() {
		return name;
	}
}
