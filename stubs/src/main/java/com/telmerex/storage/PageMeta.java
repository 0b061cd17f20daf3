/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Page metadata (ITEMS row with ITEM_TYPE 64).
 */
@Entity
@DiscriminatorValue("64")
public class PageMeta extends ItemMeta {

    private static final long serialVersionUID = 1L;

    private String fileName;
    private String url;
    private Integer templateId;

    public PageMeta() {
        super(64);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getTemplateId() {
        return templateId == null ? 0 : templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }
}
