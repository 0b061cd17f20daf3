/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * A component presentation placed on a page. Table LINK_INFO, key (PUBLICATION_ID, PAGE_ID,
 * COMPONENT_POSITION); LinkInfoDAO.storeByPage numbers the positions 0, 1, ... in order.
 */
@Entity
@Table(name = "LINK_INFO")
@IdClass(LinkInfo.Key.class)
public class LinkInfo extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Id
    private int publicationId;
    @Id
    private int pageId;
    @Id
    private int componentPosition;
    private int componentId;
    private int templateId;
    private Integer templatePriority;
    private String url;

    public LinkInfo() {
    }

    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public int getComponentId() {
        return componentId;
    }

    public void setComponentId(int componentId) {
        this.componentId = componentId;
    }

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public void setTemplatePriority(Integer templatePriority) {
        this.templatePriority = templatePriority;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getComponentPosition() {
        return componentPosition;
    }

    public void setComponentPosition(int componentPosition) {
        this.componentPosition = componentPosition;
    }

    public int getPublicationId() {
        return publicationId;
    }

    public int getPageId() {
        return pageId;
    }

    /**
     * Primary key (publicationId, pageId, componentPosition).
     */
    public static class Key implements Serializable {

        private static final long serialVersionUID = 1L;

        private int publicationId;
        private int pageId;
        private int componentPosition;

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && ((Key) o).publicationId == publicationId && ((Key) o).pageId == pageId
                    && ((Key) o).componentPosition == componentPosition;
        }

        @Override
        public int hashCode() {
            return Objects.hash(publicationId, pageId, componentPosition);
        }
    }
}
