/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.broker.querying.generators.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.JPABaseDAO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.Parameter;
import javax.persistence.Query;
import javax.persistence.TemporalType;

/**
 * Runs JPQL on the JPA storage.
 */
public class JPAQueryDAO extends JPABaseDAO implements QueryDAO {

    private final String dialect;

    public JPAQueryDAO(String storageId, String transactionId, String dialect) {
        super(storageId, transactionId);
        this.dialect = dialect;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> listQuery(final String jpql, final Map<String, Object> params, final int maxResults, final int firstResult)
            throws StorageException {
        if (maxResults == 0) {
            return new ArrayList<T>();
        }
        return execute(em -> {
            Query query = em.createQuery(jpql);
            if (params != null) {
                for (Parameter<?> parameter : query.getParameters()) {
                    String name = parameter.getName();
                    if (name != null && params.containsKey(name)) {
                        Object value = params.get(name);
                        if (value instanceof Date) {
                            query.setParameter(name, (Date) value, TemporalType.TIMESTAMP);
                        } else {
                            query.setParameter(name, value);
                        }
                    }
                }
            }
            if (maxResults > 0) {
                query.setMaxResults(maxResults);
            }
            if (firstResult > 0) {
                query.setFirstResult(firstResult);
            }
            return new ArrayList<T>(query.getResultList());
        });
    }

    @Override
    public String getDialect() {
        return dialect;
    }
}
