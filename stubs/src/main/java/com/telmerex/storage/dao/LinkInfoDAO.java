/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.LinkInfo;

import java.util.List;

/**
 * Reads and writes the component presentations placed on pages.
 */
public interface LinkInfoDAO extends BaseDAO {

    /**
     * @return the page's links ordered by position; a new mutable list, empty when there are none
     */
    List<LinkInfo> findByPage(int publicationId, int pageId) throws StorageException;

    /**
     * Replaces all links of the page with the given ones. They are stored in the order of their
     * positions (list order for equal positions) and renumbered 0, 1, ...; each gets the page URL.
     */
    void storeByPage(int publicationId, int pageId, String pageUrl, List<LinkInfo> links) throws StorageException;
}
