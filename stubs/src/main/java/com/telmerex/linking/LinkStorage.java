/* Stand-in for the maker's linking library: only the members this project calls. */
package com.telmerex.linking;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.querying.generators.dao.QueryDAO;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BinaryVariantDAO;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.util.TCMURI;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stored data links are resolved from. Storage failures are logged and give "not found".
 */
final class LinkStorage {

    private static final Logger LOG = LoggerFactory.getLogger(LinkStorage.class);

    /** Variant id under which the default variant of a binary is stored. */
    static final String DEFAULT_VARIANT_ID = "[#def#]";

    private LinkStorage() {
    }

    /**
     * @return the item id of a "tcm:" URI, or -1 when the URI is empty or cannot be parsed
     */
    static int itemId(String uri) {
        if (uri == null || uri.trim().length() == 0) {
            return -1;
        }
        try {
            return new TCMURI(uri.trim()).getItemId();
        } catch (ParseException e) {
            LOG.debug("Not a valid item URI: {}", uri);
            return -1;
        }
    }

    /**
     * @return the URL of the page, or null when there is no such page or it has no URL
     */
    static String getPageUrl(int publicationId, int pageId) {
        if (pageId < 0) {
            return null;
        }
        try {
            ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.PAGE_META);
            ItemMeta page = itemDAO.findByPrimaryKey(publicationId, pageId, ItemTypeSelector.PAGE);
            return page instanceof PageMeta ? emptyToNull(((PageMeta) page).getUrl()) : null;
        } catch (StorageException e) {
            LOG.error("Could not read page " + pageId + " of publication " + publicationId, e);
            return null;
        }
    }

    /**
     * @param excludeTemplateId presentations with this template are skipped; -1 skips none
     * @return the pages that show the component, highest template priority first; empty on failure
     */
    static List<PageMeta> getPagesWithComponent(int publicationId, int componentId, int excludeTemplateId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("publicationId", publicationId);
        params.put("componentId", componentId);
        StringBuilder jpql = new StringBuilder("SELECT o0 FROM ").append(PageMeta.class.getName()).append(" o0, ")
                .append(LinkInfo.class.getName()).append(" o1 WHERE o0.publicationId=:publicationId")
                .append(" AND o1.publicationId=o0.publicationId AND o1.pageId=o0.itemId AND o1.componentId=:componentId");
        if (excludeTemplateId >= 0) {
            jpql.append(" AND o1.templateId<>:templateId");
            params.put("templateId", excludeTemplateId);
        }
        jpql.append(" ORDER BY o1.templatePriority DESC, o0.itemId, o1.componentPosition");
        try {
            QueryDAO queryDAO = (QueryDAO) StorageManagerFactory.getDefaultDAO(StorageTypeMapping.QUERY);
            return queryDAO.listQuery(jpql.toString(), params, -1, -1);
        } catch (StorageException e) {
            LOG.error("Could not find the pages of component " + componentId + " in publication " + publicationId, e);
            return new java.util.ArrayList<PageMeta>();
        }
    }

    /**
     * @param variantId the stored variant id; for the default variant, when it is not stored, the
     *            variant with the lowest id is taken
     * @return the URL of the binary variant, or null when it is not stored
     */
    static String getBinaryUrl(int publicationId, int binaryId, String variantId) {
        if (binaryId < 0) {
            return null;
        }
        try {
            BinaryVariantDAO variantDAO = (BinaryVariantDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.BINARY_VARIANT);
            BinaryVariant variant = variantDAO.findByPrimaryKey(publicationId, binaryId, variantId);
            if (variant == null && !variantId.equals(variantId.toLowerCase())) {
                variant = variantDAO.findByPrimaryKey(publicationId, binaryId, variantId.toLowerCase());
            }
            if (variant == null && DEFAULT_VARIANT_ID.equals(variantId)) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("publicationId", publicationId);
                params.put("binaryId", binaryId);
                QueryDAO queryDAO = (QueryDAO) StorageManagerFactory.getDefaultDAO(StorageTypeMapping.QUERY);
                List<BinaryVariant> variants = queryDAO.listQuery("SELECT o0 FROM " + BinaryVariant.class.getName()
                        + " o0 WHERE o0.binaryVariantId.publicationId=:publicationId AND o0.binaryVariantId.binaryId=:binaryId"
                        + " ORDER BY o0.binaryVariantId.variantId", params, 1, -1);
                variant = variants.isEmpty() ? null : variants.get(0);
            }
            return variant == null ? null : emptyToNull(variant.getUrl());
        } catch (StorageException e) {
            LOG.error("Could not read binary " + binaryId + " of publication " + publicationId, e);
            return null;
        }
    }

    private static String emptyToNull(String value) {
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }
}
