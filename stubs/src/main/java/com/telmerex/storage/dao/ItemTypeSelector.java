/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.dao;

/**
 * Kind of item an {@link ItemDAO} lookup is restricted to.
 */
public enum ItemTypeSelector {
    COMPONENT, PAGE, TEMPLATE
}
