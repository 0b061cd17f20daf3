/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.util;

/**
 * Format family of a component presentation's content.
 */
public enum ComponentPresentationTypeEnum {
    /** XML content (output formats containing "xml"). */
    XML,
    /** Any other (text, HTML, dynamic script) content. */
    TEXT
}
