/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Component metadata (ITEMS row with ITEM_TYPE 16).
 */
@Entity
@DiscriminatorValue("16")
public class ComponentMeta extends ItemMeta {

    private static final long serialVersionUID = 1L;

    private Integer schemaId;
    private Boolean multimedia;

    public ComponentMeta() {
        super(16);
    }

    public Integer getSchemaId() {
        return schemaId == null ? Integer.valueOf(0) : schemaId;
    }

    public void setSchemaId(int schemaId) {
        this.schemaId = schemaId;
    }

    public boolean isMultimedia() {
        return multimedia != null && multimedia;
    }

    public void setMultimedia(boolean multimedia) {
        this.multimedia = multimedia;
    }
}
