/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;

/**
 * Component presentation metadata rows.
 */
final class JPAComponentPresentationMetaDAO extends JPABaseDAO implements ComponentPresentationMetaDAO {

    JPAComponentPresentationMetaDAO(String storageId, String transactionId) {
        super(storageId, transactionId);
    }

    @Override
    public ComponentPresentationMeta findByPrimaryKey(final int publicationId, final int componentId, final int templateId)
            throws StorageException {
        return execute(em -> em.find(ComponentPresentationMeta.class, new ComponentPresentation.Key(publicationId, componentId, templateId)));
    }

    @Override
    public void store(final ComponentPresentationMeta componentPresentationMeta) throws StorageException {
        execute(em -> {
            upsert(em, componentPresentationMeta, new ComponentPresentation.Key(componentPresentationMeta.getPublicationId(),
                    componentPresentationMeta.getComponentId(), componentPresentationMeta.getTemplateId()));
            return null;
        });
    }
}
