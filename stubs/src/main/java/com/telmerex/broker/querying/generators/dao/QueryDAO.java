/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.broker.querying.generators.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.BaseDAO;

import java.util.List;
import java.util.Map;

/**
 * Runs JPQL queries against the storage.
 */
public interface QueryDAO extends BaseDAO {

    /**
     * Runs the query with its named parameters (entries whose name does not occur in the query are
     * skipped).
     *
     * @param maxResults at most this many rows; negative means no limit
     * @param firstResult rows to skip; negative means none
     * @return the entities found, never null
     */
    <T> List<T> listQuery(String jpql, Map<String, Object> params, int maxResults, int firstResult) throws StorageException;

    /**
     * @return the name of the database dialect
     */
    String getDialect();
}
