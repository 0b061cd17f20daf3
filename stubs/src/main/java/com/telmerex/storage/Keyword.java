/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A keyword (ITEM_TYPE 1024) or a category (ITEM_TYPE 512) of a taxonomy, a node of the taxonomy's
 * nested-set tree. Table KEYWORDS, key (PUBLICATION_ID, ID, ITEM_TYPE); PARENT holds the parent's
 * "tcm:" URI.
 */
@Entity
@Table(name = "KEYWORDS")
@IdClass(Keyword.Key.class)
public class Keyword extends TaxonomyItem {

    private static final long serialVersionUID = 1L;

    @Id
    private int publicationId;
    @Id
    private int id;
    @Id
    private int itemType;
    private int taxonomyId;
    private String name;
    private String description;
    private String parent;
    private Boolean hasChildren;
    @Transient
    private boolean abstractKeyword;
    private Boolean navigable;
    @Column(name = "KEYWORD_KEY")
    private String key;
    private Integer depth;
    @Column(name = "NODE_LEFT")
    private Integer left;
    @Column(name = "NODE_RIGHT")
    private Integer right;
    private Integer totalRelatedItems;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public int getTaxonomyId() {
        return taxonomyId;
    }

    public void setTaxonomyId(int taxonomyId) {
        this.taxonomyId = taxonomyId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getParent() {
        return parent;
    }

    public boolean isHasChildren() {
        return hasChildren != null && hasChildren;
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    /**
     * Mapped through the accessors, since the attribute name "abstract" ( Abstract) cannot be
     * a field name. Column IS_ABSTRACT.
     */
    @Access(AccessType.PROPERTY)
    @Column(name = "IS_ABSTRACT", columnDefinition = "BOOLEAN DEFAULT FALSE NOT NULL")
    public boolean isAbstract() {
        return abstractKeyword;
    }

    public void setAbstract(boolean abstractKeyword) {
        this.abstractKeyword = abstractKeyword;
    }

    public boolean isNavigable() {
        return navigable != null && navigable;
    }

    public void setNavigable(boolean navigable) {
        this.navigable = navigable;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getDepth() {
        return depth == null ? 0 : depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getLeft() {
        return left == null ? 0 : left;
    }

    public int getRight() {
        return right == null ? 0 : right;
    }

    public int getTotalRelatedItems() {
        return totalRelatedItems == null ? 0 : totalRelatedItems;
    }

    public void setTotalRelatedItems(int totalRelatedItems) {
        this.totalRelatedItems = totalRelatedItems;
    }

    /**
     * Primary key (publicationId, id, itemType).
     */
    public static class Key implements Serializable {

        private static final long serialVersionUID = 1L;

        private int publicationId;
        private int id;
        private int itemType;

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && ((Key) o).publicationId == publicationId && ((Key) o).id == id
                    && ((Key) o).itemType == itemType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(publicationId, id, itemType);
        }
    }
}
