/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.data.CharacterData;

/**
 * Reads and writes page content.
 */
public interface PageDAO extends BaseDAO {

    /**
     * @return the page's content, or null
     */
    CharacterData findByPrimaryKey(int publicationId, int pageId) throws StorageException;

    void create(CharacterData page, String relativePath) throws StorageException;

    void update(CharacterData page, String originalRelativePath, String newRelativePath) throws StorageException;

    void remove(int publicationId, int pageId, String relativePath) throws StorageException;
}
