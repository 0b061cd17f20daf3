/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.LinkInfoDAO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The component presentations placed on pages.
 */
final class JPALinkInfoDAO extends JPABaseDAO implements LinkInfoDAO {

    JPALinkInfoDAO(String storageId, String transactionId) {
        super(storageId, transactionId);
    }

    @Override
    public List<LinkInfo> findByPage(final int publicationId, final int pageId) throws StorageException {
        return execute(em -> new ArrayList<LinkInfo>(em.createQuery("SELECT l FROM " + LinkInfo.class.getName()
                + " l WHERE l.publicationId=:publicationId AND l.pageId=:pageId ORDER BY l.componentPosition", LinkInfo.class)
                .setParameter("publicationId", publicationId).setParameter("pageId", pageId).getResultList()));
    }

    @Override
    public void storeByPage(final int publicationId, final int pageId, final String pageUrl, List<LinkInfo> links)
            throws StorageException {
        final List<LinkInfo> ordered = new ArrayList<LinkInfo>(links);
        Collections.sort(ordered, new Comparator<LinkInfo>() {
            public int compare(LinkInfo o1, LinkInfo o2) {
                return Integer.compare(o1.getComponentPosition(), o2.getComponentPosition());
            }
        });
        execute(em -> {
            delete(em, LinkInfo.class, "publicationId", publicationId, "pageId", pageId);
            for (int position = 0; position < ordered.size(); position++) {
                LinkInfo link = ordered.get(position);
                link.setPublicationId(publicationId);
                link.setPageId(pageId);
                link.setComponentPosition(position);
                link.setUrl(pageUrl);
                em.merge(link);
            }
            return null;
        });
    }
}
