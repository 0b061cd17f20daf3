/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.dao;

/**
 * A DAO that wraps another DAO.
 */
public interface WrappableDAO {

    BaseDAO getWrapped();
}
