/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.dao;

/**
 * Common supertype of the DAOs.
 */
public interface BaseDAO {

    /**
     * @return the id of the storage the DAO works on
     */
    String getStorageId();
}
