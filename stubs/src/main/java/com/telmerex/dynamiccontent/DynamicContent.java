/* Stand-in for the maker's dynamic content library: only the members this project calls. */
package com.telmerex.dynamiccontent;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.querying.generators.dao.QueryDAO;
import com.telmerex.storage.Publication;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps the publication identifiers used in friendly URLs to stored publications.
 */
public final class DynamicContent {

    private static final Logger LOG = LoggerFactory.getLogger(DynamicContent.class);

    private static final DynamicContent INSTANCE = new DynamicContent();

    private DynamicContent() {
    }

    public static DynamicContent getInstance() {
        return INSTANCE;
    }

    /**
     * Finds the stored publication an identifier names, trying in this order: the path of the
     * publication URL, the publication key (any case), the publication path, the numeric id.
     * Leading and trailing "/" are ignored, so "en/site" matches the URL "http://host/en/site/".
     *
     * @return the publication id, or -1 when no publication matches
     */
    public int getPublicationIdForIdentifier(String identifier) {
        String wanted = trimSlashes(identifier);
        if (wanted.length() == 0) {
            return -1;
        }
        List<Publication> publications;
        try {
            QueryDAO queryDAO = (QueryDAO) StorageManagerFactory.getDefaultDAO(StorageTypeMapping.QUERY);
            publications = queryDAO.listQuery("SELECT o0 FROM " + Publication.class.getName() + " o0 ORDER BY o0.id",
                    new HashMap<String, Object>(), -1, -1);
        } catch (StorageException e) {
            LOG.error("Could not read the publications to map identifier " + identifier, e);
            return -1;
        }
        for (Publication publication : publications) {
            if (wanted.equals(trimSlashes(pathOf(publication.getPublicationUrl())))) {
                return publication.getId();
            }
        }
        for (Publication publication : publications) {
            if (publication.getKey() != null && wanted.equalsIgnoreCase(publication.getKey().trim())) {
                return publication.getId();
            }
        }
        for (Publication publication : publications) {
            if (wanted.equals(trimSlashes(publication.getPublicationPath()))) {
                return publication.getId();
            }
        }
        for (Publication publication : publications) {
            if (wanted.equals(String.valueOf(publication.getId()))) {
                return publication.getId();
            }
        }
        LOG.debug("No publication for identifier {}", identifier);
        return -1;
    }

    /* "http://host:8080/en/site" gives "/en/site"; a value without a scheme is returned as is. */
    private static String pathOf(String url) {
        if (url == null) {
            return null;
        }
        int scheme = url.indexOf("://");
        if (scheme < 0) {
            return url;
        }
        int path = url.indexOf('/', scheme + 3);
        return path < 0 ? "" : url.substring(path);
    }

    private static String trimSlashes(String value) {
        if (value == null) {
            return "";
        }
        String result = value.trim();
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
