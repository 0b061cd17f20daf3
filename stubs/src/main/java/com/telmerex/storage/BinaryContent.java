/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * The bytes of a binary variant. Table BINARY_CONTENTS, key (PUBLICATION_ID, BINARY_ID, VARIANT_ID).
 */
@Entity
@Table(name = "BINARY_CONTENTS")
@IdClass(BinaryVariantPK.class)
public class BinaryContent extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Id
    private int publicationId;
    @Id
    private int binaryId;
    @Id
    private String variantId;
    @Lob
    private byte[] content;

    public BinaryContent() {
    }

    public BinaryContent(int publicationId, int binaryId, String variantId, byte[] content) {
        this.publicationId = publicationId;
        this.binaryId = binaryId;
        this.variantId = variantId;
        this.content = content;
    }

    public int getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    public int getBinaryId() {
        return binaryId;
    }

    public void setBinaryId(int binaryId) {
        this.binaryId = binaryId;
    }

    public String getVariantId() {
        return variantId;
    }

    public void setVariantId(String variantId) {
        this.variantId = variantId;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
