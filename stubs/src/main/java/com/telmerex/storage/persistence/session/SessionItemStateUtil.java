/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.persistence.session;

import com.telmerex.data.CharacterData;
import com.telmerex.storage.BinaryContent;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.storage.CustomMetaValue;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.PageContent;
import com.telmerex.util.TCMURI;

/**
 * Builds the key under which a preview session records a stored object: its kind and primary key.
 */
public final class SessionItemStateUtil {

    private SessionItemStateUtil() {
    }

    /**
     * @return e.g. "ItemMeta:5-12" for the item metadata 12 of publication 5
     */
    public static String buildObjectKey(Object object) {
        if (object instanceof ItemMeta) {
            ItemMeta item = (ItemMeta) object;
            return key("ItemMeta", item.getPublicationId(), item.getItemId());
        } else if (object instanceof BinaryMeta) {
            BinaryMeta binary = (BinaryMeta) object;
            return key("BinaryMeta", binary.getPublicationId(), binary.getItemId());
        } else if (object instanceof BinaryVariant) {
            BinaryVariant variant = (BinaryVariant) object;
            return variant.getBinaryVariantId() == null ? key("BinaryVariant")
                    : key("BinaryVariant", variant.getBinaryVariantId().getPublicationId(),
                            variant.getBinaryVariantId().getBinaryId(), variant.getBinaryVariantId().getVariantId());
        } else if (object instanceof BinaryContent) {
            BinaryContent content = (BinaryContent) object;
            return key("BinaryContent", content.getPublicationId(), content.getBinaryId(), content.getVariantId());
        } else if (object instanceof CustomMetaValue) {
            CustomMetaValue value = (CustomMetaValue) object;
            return key("CustomMetaValue", value.getCustomMetaValueId());
        } else if (object instanceof ComponentPresentation) {
            ComponentPresentation presentation = (ComponentPresentation) object;
            return key("ComponentPresentation", presentation.getPublicationId(), presentation.getComponentId(),
                    presentation.getTemplateId());
        } else if (object instanceof ComponentPresentationMeta) {
            ComponentPresentationMeta meta = (ComponentPresentationMeta) object;
            return key("ComponentPresentationMeta", meta.getPublicationId(), meta.getComponentId(), meta.getTemplateId());
        } else if (object instanceof LinkInfo) {
            LinkInfo link = (LinkInfo) object;
            return key("LinkInfo", link.getPublicationId(), link.getPageId(), link.getComponentPosition(),
                    link.getComponentId(), link.getTemplateId());
        } else if (object instanceof PageContent) {
            PageContent page = (PageContent) object;
            return key("PageContent", page.getPublicationId(), page.getPageId());
        } else if (object instanceof CharacterData) {
            CharacterData data = (CharacterData) object;
            return key("CharacterData", data.getPublicationId(), data.getId());
        } else if (object instanceof TCMURI) {
            TCMURI uri = (TCMURI) object;
            return key("TCMURI", uri.getPublicationId(), uri.getItemId(), uri.getItemType());
        }
        return object == null ? key("null") : key(object.getClass().getName(), object);
    }

    private static String key(String kind, Object... parts) {
        StringBuilder key = new StringBuilder(kind).append(':');
        for (int i = 0; i < parts.length; i++) {
            key.append(i == 0 ? "" : "-").append(parts[i]);
        }
        return key.toString();
    }
}
