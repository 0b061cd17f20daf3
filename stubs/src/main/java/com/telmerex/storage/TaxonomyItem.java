/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

/**
 * Supertype of the taxonomy entities (categories and keywords are both stored as {@link Keyword}).
 */
public abstract class TaxonomyItem extends BaseEntity {

    private static final long serialVersionUID = 1L;
}
