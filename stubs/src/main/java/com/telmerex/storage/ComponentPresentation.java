/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * The content of a component rendered with a template. Table COMPONENT_PRESENTATIONS, key
 * (PUBLICATION_ID, COMPONENT_ID, TEMPLATE_ID).
 */
@Entity
@Table(name = "COMPONENT_PRESENTATIONS")
@IdClass(ComponentPresentation.Key.class)
public class ComponentPresentation extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Id
    private int publicationId;
    @Id
    private int componentId;
    @Id
    private int templateId;
    @Lob
    private String content;

    public ComponentPresentation() {
    }

    public int getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Primary key (publicationId, componentId, templateId); also the key of
     * {@link ComponentPresentationMeta}.
     */
    public static class Key implements Serializable {

        private static final long serialVersionUID = 1L;

        private int publicationId;
        private int componentId;
        private int templateId;

        public Key() {
        }

        Key(int publicationId, int componentId, int templateId) {
            this.publicationId = publicationId;
            this.componentId = componentId;
            this.templateId = templateId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && ((Key) o).publicationId == publicationId && ((Key) o).componentId == componentId
                    && ((Key) o).templateId == templateId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(publicationId, componentId, templateId);
        }
    }
}
