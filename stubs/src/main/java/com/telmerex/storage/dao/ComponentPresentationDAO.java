/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;

/**
 * Reads and writes component presentation content. There is one presentation per publication,
 * component and template; the type is accepted for every format.
 */
public interface ComponentPresentationDAO extends BaseDAO {

    /**
     * @return the presentation, or null
     */
    ComponentPresentation getComponentPresentation(int publicationId, int componentId, int templateId,
            ComponentPresentationTypeEnum type) throws StorageException;

    void create(ComponentPresentation componentPresentation, ComponentPresentationTypeEnum type) throws StorageException;

    void update(ComponentPresentation componentPresentation, ComponentPresentationTypeEnum type) throws StorageException;

    void remove(int publicationId, int componentId, int templateId, ComponentPresentationTypeEnum type) throws StorageException;
}
