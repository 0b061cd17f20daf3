/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

/**
 * Kind of DAO to get from {@link StorageManagerFactory}.
 */
public enum StorageTypeMapping {
    BINARY_CONTENT, BINARY_META, BINARY_VARIANT, COMPONENT_META, COMPONENT_PRESENTATION, COMPONENT_PRESENTATION_META,
    ITEM_META, LINK_INFO, PAGE, PAGE_META, QUERY, TAXONOMY
}
