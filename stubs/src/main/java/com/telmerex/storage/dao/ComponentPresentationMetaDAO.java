/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ComponentPresentationMeta;

/**
 * Reads and writes component presentation metadata.
 */
public interface ComponentPresentationMetaDAO extends BaseDAO {

    /**
     * @return the metadata, or null
     */
    ComponentPresentationMeta findByPrimaryKey(int publicationId, int componentId, int templateId) throws StorageException;

    /**
     * Inserts or replaces the metadata.
     */
    void store(ComponentPresentationMeta componentPresentationMeta) throws StorageException;
}
