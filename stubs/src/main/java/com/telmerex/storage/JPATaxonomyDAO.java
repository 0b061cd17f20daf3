/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.TaxonomyDAO;

import java.util.ArrayList;
import java.util.List;

/**
 * Keywords and categories.
 */
final class JPATaxonomyDAO extends JPABaseDAO implements TaxonomyDAO {

    JPATaxonomyDAO(String storageId, String transactionId) {
        super(storageId, transactionId);
    }

    @Override
    public List<TaxonomyItem> findTaxonomyKeyword(final int publicationId, final int itemId, final int itemType) throws StorageException {
        return execute(em -> new ArrayList<TaxonomyItem>(em.createQuery("SELECT k FROM " + Keyword.class.getName()
                + " k WHERE k.publicationId=:publicationId AND k.id=:id AND k.itemType=:itemType", Keyword.class)
                .setParameter("publicationId", publicationId).setParameter("id", itemId).setParameter("itemType", itemType)
                .getResultList()));
    }
}
