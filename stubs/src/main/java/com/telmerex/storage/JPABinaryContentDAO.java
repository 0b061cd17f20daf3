/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.BinaryContentDAO;

/**
 * Binary content rows. The relative paths are not used.
 */
final class JPABinaryContentDAO extends JPABaseDAO implements BinaryContentDAO {

    JPABinaryContentDAO(String storageId, String transactionId) {
        super(storageId, transactionId);
    }

    @Override
    public BinaryContent findByPrimaryKey(final int publicationId, final int binaryId, final String variantId) throws StorageException {
        return execute(em -> em.find(BinaryContent.class, new BinaryVariantPK(publicationId, binaryId, variantId)));
    }

    @Override
    public void create(final BinaryContent binaryContent, String relativePath) throws StorageException {
        execute(em -> {
            upsert(em, binaryContent, new BinaryVariantPK(binaryContent.getPublicationId(), binaryContent.getBinaryId(),
                    binaryContent.getVariantId()));
            return null;
        });
    }

    @Override
    public void update(final BinaryContent binaryContent, String originalRelativePath, String newRelativePath) throws StorageException {
        execute(em -> {
            upsert(em, binaryContent, new BinaryVariantPK(binaryContent.getPublicationId(), binaryContent.getBinaryId(),
                    binaryContent.getVariantId()));
            return null;
        });
    }

    @Override
    public void remove(final int publicationId, final int binaryId, final String variantId, String relativePath) throws StorageException {
        execute(em -> delete(em, BinaryContent.class, "publicationId", publicationId, "binaryId", binaryId, "variantId", variantId));
    }
}
