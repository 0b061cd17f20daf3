/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * Metadata of a page, component or template, all in table ITEMS keyed by (PUBLICATION_ID, ITEM_ID).
 * ITEM_TYPE tells the kind: 64 page, 16 component, 32 template. The custom meta values and related
 * keywords are rows of their own tables; ItemDAO loads and stores them with the item.
 */
@Entity
@Table(name = "ITEMS")
@IdClass(ItemMeta.Key.class)
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "ITEM_TYPE", discriminatorType = DiscriminatorType.INTEGER)
public abstract class ItemMeta extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Id
    private int publicationId;
    @Id
    private int itemId;
    @Column(name = "ITEM_TYPE", insertable = false, updatable = false)
    private int itemType;
    private String title;
    private Integer majorVersion = 0;
    private Integer minorVersion = 0;
    private Integer owningPublication = 0;
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate;
    @Temporal(TemporalType.TIMESTAMP)
    private Date initialPublishDate;
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastPublishDate;
    private String trustee;
    @Temporal(TemporalType.TIMESTAMP)
    private Date modificationDate;
    @Transient
    private List<CustomMetaValue> customMetaValues;
    @Transient
    private List<RelatedKeyword> relatedKeywords;

    protected ItemMeta() {
    }

    protected ItemMeta(int itemType) {
        this.itemType = itemType;
    }

    int itemType() {
        return itemType;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getMajorVersion() {
        return majorVersion == null ? Integer.valueOf(0) : majorVersion;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public Integer getMinorVersion() {
        return minorVersion == null ? Integer.valueOf(0) : minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public Integer getOwningPublication() {
        return owningPublication == null ? Integer.valueOf(0) : owningPublication;
    }

    public void setOwningPublication(int owningPublication) {
        this.owningPublication = owningPublication;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getInitialPublishDate() {
        return initialPublishDate;
    }

    public void setInitialPublishDate(Date initialPublishDate) {
        this.initialPublishDate = initialPublishDate;
    }

    public Date getLastPublishDate() {
        return lastPublishDate;
    }

    public void setLastPublishDate(Date lastPublishDate) {
        this.lastPublishDate = lastPublishDate;
    }

    public String getTrustee() {
        return trustee;
    }

    public void setTrustee(String trustee) {
        this.trustee = trustee;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    /**
     * @return the item's custom meta values, in stored order (mutable)
     */
    public List<CustomMetaValue> getCustomMetaValues() {
        if (customMetaValues == null) {
            customMetaValues = new ArrayList<CustomMetaValue>();
        }
        return customMetaValues;
    }

    /**
     * @return the keywords (and structure group) related to the item, in stored order (mutable)
     */
    public List<RelatedKeyword> getRelatedKeywords() {
        if (relatedKeywords == null) {
            relatedKeywords = new ArrayList<RelatedKeyword>();
        }
        return relatedKeywords;
    }

    /*
     * The lists as they are: null when neither the DAO loaded them nor a caller touched them, in
     * which case storing the item leaves its stored children alone.
     */
    List<CustomMetaValue> customMetaValuesOrNull() {
        return customMetaValues;
    }

    List<RelatedKeyword> relatedKeywordsOrNull() {
        return relatedKeywords;
    }

    /**
     * Primary key (publicationId, itemId).
     */
    public static class Key implements Serializable {

        private static final long serialVersionUID = 1L;

        private int publicationId;
        private int itemId;

        public Key() {
        }

        Key(int publicationId, int itemId) {
            this.publicationId = publicationId;
            this.itemId = itemId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && ((Key) o).publicationId == publicationId && ((Key) o).itemId == itemId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(publicationId, itemId);
        }
    }
}
