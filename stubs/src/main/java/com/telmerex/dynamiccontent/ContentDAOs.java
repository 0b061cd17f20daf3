/* Stand-in for the maker's dynamic content library: only the members this project calls. */
package com.telmerex.dynamiccontent;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.services.LocalThreadTransaction;

/**
 * DAO lookup for the assemblers: inside a write transaction of the current thread the DAO joins it,
 * so content stored by that transaction is seen.
 */
final class ContentDAOs {

    private ContentDAOs() {
    }

    static BaseDAO get(int publicationId, StorageTypeMapping storageType) throws StorageException {
        if (LocalThreadTransaction.get() != null) {
            return StorageManagerFactory.getDAOForTransaction(publicationId, storageType, LocalThreadTransaction.getTransactionId());
        }
        return StorageManagerFactory.getDAO(publicationId, storageType);
    }
}
