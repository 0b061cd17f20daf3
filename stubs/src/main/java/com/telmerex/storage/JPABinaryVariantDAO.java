/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.BinaryVariantDAO;

/**
 * Binary variant rows.
 */
final class JPABinaryVariantDAO extends JPABaseDAO implements BinaryVariantDAO {

    JPABinaryVariantDAO(String storageId, String transactionId) {
        super(storageId, transactionId);
    }

    @Override
    public BinaryVariant findByPrimaryKey(final int publicationId, final int binaryId, final String variantId) throws StorageException {
        return execute(em -> em.find(BinaryVariant.class, new BinaryVariantPK(publicationId, binaryId, variantId)));
    }

    @Override
    public void store(final BinaryVariant binaryVariant) throws StorageException {
        execute(em -> {
            upsert(em, binaryVariant, binaryVariant.getBinaryVariantId());
            return null;
        });
    }

    @Override
    public void remove(final int publicationId, final int binaryId, final String variantId) throws StorageException {
        execute(em -> delete(em, BinaryVariant.class, "binaryVariantId.publicationId", publicationId,
                "binaryVariantId.binaryId", binaryId, "binaryVariantId.variantId", variantId));
    }
}
