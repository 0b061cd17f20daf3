/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import com.telmerex.broker.StorageException;
import com.telmerex.data.CharacterData;
import com.telmerex.storage.dao.PageDAO;
import com.telmerex.storage.mapper.MapperFactory;

/**
 * Page content, kept in {@link PageContent} rows. The relative paths are not used.
 */
final class JPAPageDAO extends JPABaseDAO implements PageDAO {

    JPAPageDAO(String storageId, String transactionId) {
        super(storageId, transactionId);
    }

    @Override
    public CharacterData findByPrimaryKey(final int publicationId, final int pageId) throws StorageException {
        return execute(em -> MapperFactory.mapPageContentReference(em.find(PageContent.class, new PageContent.Key(publicationId, pageId))));
    }

    @Override
    public void create(CharacterData page, String relativePath) throws StorageException {
        store(page);
    }

    @Override
    public void update(CharacterData page, String originalRelativePath, String newRelativePath) throws StorageException {
        store(page);
    }

    @Override
    public void remove(final int publicationId, final int pageId, String relativePath) throws StorageException {
        execute(em -> delete(em, PageContent.class, "publicationId", publicationId, "pageId", pageId));
    }

    private void store(final CharacterData page) throws StorageException {
        final PageContent pageContent = MapperFactory.mapPageContentReference(page);
        execute(em -> {
            upsert(em, pageContent, new PageContent.Key(pageContent.getPublicationId(), pageContent.getPageId()));
            return null;
        });
    }
}
