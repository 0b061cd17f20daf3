/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.BaseDAO;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

/**
 * Base of the JPA DAOs. Without a transaction id every operation runs in its own committed
 * transaction; with one it joins that transaction. Entities handed out are always detached.
 */
public abstract class JPABaseDAO implements BaseDAO {

    private final String storageId;
    private final String transactionId;

    protected JPABaseDAO(String storageId, String transactionId) {
        this.storageId = storageId;
        this.transactionId = transactionId;
    }

    @Override
    public String getStorageId() {
        return storageId;
    }

    /**
     * Work on the database.
     */
    protected interface Work<R> {
        R run(EntityManager entityManager) throws StorageException;
    }

    protected <R> R execute(Work<R> work) throws StorageException {
        if (transactionId != null) {
            EntityManager entityManager = StorageManagerFactory.transactionEntityManager(transactionId);
            try {
                R result = work.run(entityManager);
                entityManager.flush();
                return result;
            } catch (RuntimeException e) {
                throw new StorageException("Storage operation failed: " + e.getMessage(), e);
            } finally {
                entityManager.clear();
            }
        }
        EntityManager entityManager = StorageManagerFactory.entityManagerFactory().createEntityManager();
        EntityTransaction transaction = entityManager.getTransaction();
        try {
            transaction.begin();
            R result = work.run(entityManager);
            transaction.commit();
            return result;
        } catch (RuntimeException e) {
            throw new StorageException("Storage operation failed: " + e.getMessage(), e);
        } finally {
            if (transaction.isActive()) {
                transaction.rollback();
            }
            entityManager.close();
        }
    }

    /**
     * Inserts or updates the entity. Loading the stored row first makes merge update it: merge alone
     * takes an entity with a composite key for a new one.
     */
    static void upsert(EntityManager entityManager, Object entity, Object key) {
        entityManager.find(entity.getClass(), key);
        entityManager.merge(entity);
    }

    /**
     * Deletes the rows of the entity that match all given attribute values.
     *
     * @param attributesAndValues attribute name, value, attribute name, value, ...
     */
    static int delete(EntityManager entityManager, Class<?> entity, Object... attributesAndValues) {
        StringBuilder jpql = new StringBuilder("DELETE FROM ").append(entity.getName()).append(" e");
        for (int i = 0; i < attributesAndValues.length; i += 2) {
            jpql.append(i == 0 ? " WHERE " : " AND ").append("e.").append(attributesAndValues[i]).append("=:p").append(i);
        }
        javax.persistence.Query query = entityManager.createQuery(jpql.toString());
        for (int i = 0; i < attributesAndValues.length; i += 2) {
            query.setParameter("p" + i, attributesAndValues[i + 1]);
        }
        return query.executeUpdate();
    }
}
