/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.BinaryVariant;

/**
 * Reads and writes binary variants.
 */
public interface BinaryVariantDAO extends BaseDAO {

    /**
     * @return the variant, or null
     */
    BinaryVariant findByPrimaryKey(int publicationId, int binaryId, String variantId) throws StorageException;

    /**
     * Inserts or replaces the variant.
     */
    void store(BinaryVariant binaryVariant) throws StorageException;

    void remove(int publicationId, int binaryId, String variantId) throws StorageException;
}
