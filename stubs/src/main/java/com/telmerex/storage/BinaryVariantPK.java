/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;

/**
 * Key of a binary variant (and of its content): publication, binary and variant id. The default
 * variant is stored under the id "[#def#]".
 */
@Embeddable
public class BinaryVariantPK implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_VARIANT_ID = "[#def#]";

    private int publicationId;
    private int binaryId;
    private String variantId;

    public BinaryVariantPK() {
    }

    BinaryVariantPK(int publicationId, int binaryId, String variantId) {
        this.publicationId = publicationId;
        this.binaryId = binaryId;
        this.variantId = variantId;
    }

    /**
     * @return true for the stored default variant id, null and ""
     */
    public static boolean isEmptyVariantId(String variantId) {
        return variantId == null || variantId.length() == 0 || DEFAULT_VARIANT_ID.equals(variantId);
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

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BinaryVariantPK)) {
            return false;
        }
        BinaryVariantPK other = (BinaryVariantPK) o;
        return publicationId == other.publicationId && binaryId == other.binaryId && Objects.equals(variantId, other.variantId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(publicationId, binaryId, variantId);
    }
}
