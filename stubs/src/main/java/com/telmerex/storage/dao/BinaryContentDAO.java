/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.BinaryContent;

/**
 * Reads and writes the bytes of binary variants.
 */
public interface BinaryContentDAO extends BaseDAO {

    /**
     * @return the content, or null
     */
    BinaryContent findByPrimaryKey(int publicationId, int binaryId, String variantId) throws StorageException;

    void create(BinaryContent binaryContent, String relativePath) throws StorageException;

    void update(BinaryContent binaryContent, String originalRelativePath, String newRelativePath) throws StorageException;

    void remove(int publicationId, int binaryId, String variantId, String relativePath) throws StorageException;
}
