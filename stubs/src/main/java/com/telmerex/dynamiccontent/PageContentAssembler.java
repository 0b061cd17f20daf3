/* Stand-in for the maker's dynamic content library: only the members this project calls. */
package com.telmerex.dynamiccontent;

import com.telmerex.broker.StorageException;
import com.telmerex.data.CharacterData;
import com.telmerex.storage.PageContent;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.PageDAO;
import com.telmerex.storage.mapper.MapperFactory;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the stored content of a page. Dynamic parts are not executed: the content is returned as stored.
 */
public class PageContentAssembler {

    private static final Logger LOG = LoggerFactory.getLogger(PageContentAssembler.class);

    public PageContentAssembler() {
    }

    /**
     * @param requestParams the parameters of the current request (not used by this stand-in)
     * @return the stored page content, or null when the page has none or storage fails
     */
    public String getContent(int publicationId, int pageId, Map<String, String> requestParams) {
        try {
            PageDAO pageDAO = (PageDAO) ContentDAOs.get(publicationId, StorageTypeMapping.PAGE);
            CharacterData data = pageDAO.findByPrimaryKey(publicationId, pageId);
            if (data == null) {
                LOG.debug("No content stored for page {} of publication {}", pageId, publicationId);
                return null;
            }
            PageContent pageContent = MapperFactory.mapPageContentReference(data);
            return pageContent == null ? null : pageContent.getContent();
        } catch (StorageException e) {
            LOG.error("Could not read the content of page " + pageId + " of publication " + publicationId, e);
            return null;
        }
    }
}
