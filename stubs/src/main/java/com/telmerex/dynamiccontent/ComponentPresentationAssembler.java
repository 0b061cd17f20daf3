/* Stand-in for the maker's dynamic content library: only the members this project calls. */
package com.telmerex.dynamiccontent;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.querying.generators.dao.QueryDAO;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ComponentPresentationDAO;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.mapper.MapperFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the stored content of the component presentations of one publication. Dynamic parts are not
 * executed: the content is returned as stored.
 */
public class ComponentPresentationAssembler {

    private static final Logger LOG = LoggerFactory.getLogger(ComponentPresentationAssembler.class);

    private final int publicationId;

    public ComponentPresentationAssembler(int publicationId) {
        this.publicationId = publicationId;
    }

    /**
     * @param requestParams the parameters of the current request (not used by this stand-in)
     * @return the stored presentation content, or null when there is none or storage fails
     */
    public String getContent(int componentId, int templateId, Map<String, String> requestParams) {
        try {
            ComponentPresentation presentation = find(componentId, templateId);
            if (presentation == null) {
                LOG.debug("No component presentation {}/{} in publication {}", componentId, templateId, publicationId);
                return null;
            }
            return presentation.getContent();
        } catch (StorageException e) {
            LOG.error("Could not read component presentation " + componentId + "/" + templateId
                    + " of publication " + publicationId, e);
            return null;
        }
    }

    /*
     * The presentation is stored under the type its meta's output format maps to; without a meta it is
     * looked up by key alone.
     */
    private ComponentPresentation find(int componentId, int templateId) throws StorageException {
        ComponentPresentationMetaDAO metaDAO = (ComponentPresentationMetaDAO) ContentDAOs.get(publicationId,
                StorageTypeMapping.COMPONENT_PRESENTATION_META);
        ComponentPresentationMeta meta = metaDAO.findByPrimaryKey(publicationId, componentId, templateId);
        if (meta != null) {
            ComponentPresentationDAO presentationDAO = (ComponentPresentationDAO) ContentDAOs.get(publicationId,
                    StorageTypeMapping.COMPONENT_PRESENTATION);
            return presentationDAO.getComponentPresentation(publicationId, componentId, templateId,
                    MapperFactory.getComponentPresentationType(meta.getOutputFormat()));
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("publicationId", publicationId);
        params.put("componentId", componentId);
        params.put("templateId", templateId);
        QueryDAO queryDAO = (QueryDAO) StorageManagerFactory.getDefaultDAO(StorageTypeMapping.QUERY);
        List<ComponentPresentation> found = queryDAO.listQuery("SELECT o0 FROM " + ComponentPresentation.class.getName()
                + " o0 WHERE o0.publicationId=:publicationId AND o0.componentId=:componentId AND o0.templateId=:templateId",
                params, 1, -1);
        return found.isEmpty() ? null : found.get(0);
    }
}
