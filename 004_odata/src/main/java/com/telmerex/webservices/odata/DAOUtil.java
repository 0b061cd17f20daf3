package com.telmerex.webservices.odata;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.services.LocalThreadTransaction;

public class DAOUtil {

    /**
     * Get the right DAO depending on whether we are running in a transactional write mode
     * or just normally.
     * 
     * @param publicationId the publication for which a DAO should be taken
     * @param storageType the type of entity to be retrieved
     * 
     * @return the initialized BaseDAO
     */
    public static BaseDAO getRightDAO(int publicationId, StorageTypeMapping storageType) throws StorageException {
        BaseDAO dao = null;

        // When the current thread holds a transaction, the DAO is bound to its id so the work
        // joins that transaction. Otherwise a plain DAO is returned.
        if (LocalThreadTransaction.get() != null) {
            dao = StorageManagerFactory.getDAOForTransaction(publicationId, storageType, LocalThreadTransaction.getTransactionId());
        } else {
            dao = StorageManagerFactory.getDAO(publicationId, storageType);
        }
        
        return dao;
    }    
    
}
