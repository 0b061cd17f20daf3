/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * Output format and encoding of a component presentation. Table COMPONENT_PRESENTATION_META, key
 * (PUBLICATION_ID, COMPONENT_ID, TEMPLATE_ID).
 */
@Entity
@Table(name = "COMPONENT_PRESENTATION_META")
@IdClass(ComponentPresentation.Key.class)
public class ComponentPresentationMeta extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Id
    private int publicationId;
    @Id
    private int componentId;
    @Id
    private int templateId;
    private String outputFormat;
    private String encoding;

    public ComponentPresentationMeta() {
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

    public String getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    public String getEncoding() {
        return encoding;
    }
}
