/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Template metadata (ITEMS row with ITEM_TYPE 32).
 */
@Entity
@DiscriminatorValue("32")
public class TemplateMeta extends ItemMeta {

    private static final long serialVersionUID = 1L;

    private Integer priority;
    private String outputFormat;

    public TemplateMeta() {
        super(32);
    }

    public Integer getPriority() {
        return priority == null ? Integer.valueOf(0) : priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }
}
