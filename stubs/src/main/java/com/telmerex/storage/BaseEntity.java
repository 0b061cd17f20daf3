/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import java.io.Serializable;

/**
 * Common supertype of the stored entities.
 */
public abstract class BaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;
}
