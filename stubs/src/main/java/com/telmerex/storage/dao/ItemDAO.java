/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.storage.ItemMeta;

/**
 * Reads and writes item metadata (pages, components, templates) with their custom meta values and
 * related keywords, and binary metadata.
 */
public interface ItemDAO extends BaseDAO {

    /**
     * @return the item of any kind, with its custom meta values and related keywords, or null
     */
    ItemMeta findByPrimaryKey(int publicationId, int itemId) throws StorageException;

    /**
     * @return the item if it is of the selected kind, else null
     */
    ItemMeta findByPrimaryKey(int publicationId, int itemId, ItemTypeSelector selector) throws StorageException;

    /**
     * Like {@link #findByPrimaryKey(int, int, ItemTypeSelector)}; the flag is ignored.
     */
    ItemMeta findByPrimaryKey(int publicationId, int itemId, ItemTypeSelector selector, boolean loadRelations) throws StorageException;

    BinaryMeta findBinaryByPrimaryKey(int publicationId, int binaryId) throws StorageException;

    /**
     * Inserts or replaces the item. When its custom meta value or related keyword list was loaded or
     * touched, the stored list is made equal to it: entries with id 0 are added as new rows, entries
     * no longer in the list are deleted.
     */
    void store(ItemMeta item) throws StorageException;

    /**
     * Inserts or replaces the binary metadata.
     */
    void store(BinaryMeta binaryMeta) throws StorageException;

    /**
     * Removes the item with its custom meta values and related keywords.
     */
    void remove(int publicationId, int itemId) throws StorageException;

    void removeBinary(int publicationId, int binaryId) throws StorageException;
}
