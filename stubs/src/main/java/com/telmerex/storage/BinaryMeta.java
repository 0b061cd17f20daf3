/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * Metadata of a binary. Table BINARIES, key (PUBLICATION_ID, ITEM_ID); ITEM_ID is the binary id.
 */
@Entity
@Table(name = "BINARIES")
@IdClass(ItemMeta.Key.class)
public class BinaryMeta extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Id
    private int publicationId;
    @Id
    private int itemId;
    private String binaryType;

    public BinaryMeta() {
    }

    public int getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getBinaryType() {
        return binaryType;
    }

    public void setBinaryType(String binaryType) {
        this.binaryType = binaryType;
    }
}
