/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A variant of a binary: where it is published. Table BINARY_VARIANTS, key (PUBLICATION_ID,
 * BINARY_ID, VARIANT_ID).
 */
@Entity
@Table(name = "BINARY_VARIANTS")
public class BinaryVariant extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private BinaryVariantPK binaryVariantId;
    private String path;
    private String url;
    private String description;
    @Column(name = "IS_COMPONENT")
    private Boolean component;
    private String binaryType;

    public BinaryVariant() {
    }

    public BinaryVariantPK getBinaryVariantId() {
        return binaryVariantId;
    }

    public void setBinaryVariantId(BinaryVariantPK binaryVariantId) {
        this.binaryVariantId = binaryVariantId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isComponent() {
        return component != null && component;
    }

    public void setComponent(boolean component) {
        this.component = component;
    }

    public String getBinaryType() {
        return binaryType;
    }

    public void setBinaryType(String binaryType) {
        this.binaryType = binaryType;
    }
}
