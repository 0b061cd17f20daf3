/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.persistence.session;

/**
 * What a preview session did with a stored object.
 */
public enum SessionItemState {
    NONE, LOADED, MODIFIED, REMOVED
}
