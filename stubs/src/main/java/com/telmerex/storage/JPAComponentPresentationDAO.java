/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.ComponentPresentationDAO;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;

/**
 * Component presentation rows; one per publication, component and template, whatever the type.
 */
final class JPAComponentPresentationDAO extends JPABaseDAO implements ComponentPresentationDAO {

    JPAComponentPresentationDAO(String storageId, String transactionId) {
        super(storageId, transactionId);
    }

    @Override
    public ComponentPresentation getComponentPresentation(final int publicationId, final int componentId, final int templateId,
            ComponentPresentationTypeEnum type) throws StorageException {
        return execute(em -> em.find(ComponentPresentation.class, new ComponentPresentation.Key(publicationId, componentId, templateId)));
    }

    @Override
    public void create(final ComponentPresentation componentPresentation, ComponentPresentationTypeEnum type) throws StorageException {
        store(componentPresentation);
    }

    @Override
    public void update(final ComponentPresentation componentPresentation, ComponentPresentationTypeEnum type) throws StorageException {
        store(componentPresentation);
    }

    @Override
    public void remove(final int publicationId, final int componentId, final int templateId, ComponentPresentationTypeEnum type)
            throws StorageException {
        execute(em -> delete(em, ComponentPresentation.class, "publicationId", publicationId, "componentId", componentId,
                "templateId", templateId));
    }

    private void store(final ComponentPresentation componentPresentation) throws StorageException {
        execute(em -> {
            upsert(em, componentPresentation, new ComponentPresentation.Key(componentPresentation.getPublicationId(),
                    componentPresentation.getComponentId(), componentPresentation.getTemplateId()));
            return null;
        });
    }
}
