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
 * The content of a page. Table PAGE_CONTENTS, key (PUBLICATION_ID, PAGE_ID).
 */
@Entity
@Table(name = "PAGE_CONTENTS")
@IdClass(PageContent.Key.class)
public class PageContent extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Id
    private int publicationId;
    @Id
    private int pageId;
    @Lob
    private String content;
    private String charSet;

    public PageContent() {
    }

    public int getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCharSet() {
        return charSet;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    /**
     * Primary key (publicationId, pageId).
     */
    public static class Key implements Serializable {

        private static final long serialVersionUID = 1L;

        private int publicationId;
        private int pageId;

        public Key() {
        }

        Key(int publicationId, int pageId) {
            this.publicationId = publicationId;
            this.pageId = pageId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && ((Key) o).publicationId == publicationId && ((Key) o).pageId == pageId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(publicationId, pageId);
        }
    }
}
