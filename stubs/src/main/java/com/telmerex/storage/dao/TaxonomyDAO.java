/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.TaxonomyItem;

import java.util.List;

/**
 * Reads taxonomy items.
 */
public interface TaxonomyDAO extends BaseDAO {

    /**
     * @param itemType 1024 for a keyword, 512 for a category
     * @return the keywords (Keyword instances) with that id and item type; empty when there are none
     */
    List<TaxonomyItem> findTaxonomyKeyword(int publicationId, int itemId, int itemType) throws StorageException;
}
