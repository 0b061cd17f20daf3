/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Relates an item to a keyword (TAX_FACET_TYPE 64) or a page to its structure group (TAX_FACET_TYPE
 * 4, KEYWORD_ID then holds the structure group id). Table RELATED_KEYWORDS; RELATION_ID is generated.
 */
@Entity
@Table(name = "RELATED_KEYWORDS")
public class RelatedKeyword extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int relationId;
    private int publicationId;
    private int itemId;
    private int keywordId;
    private Integer taxonomyId;
    private Integer taxFacetType;
    private String categoryName;
    private String keywordName;

    public RelatedKeyword() {
    }

    int getRelationId() {
        return relationId;
    }

    /**
     * @param relationId 0 for a relation that is stored as a new row
     */
    public void setRelationId(int relationId) {
        this.relationId = relationId;
    }

    public int getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getKeywordId() {
        return keywordId;
    }

    public void setKeywordId(int keywordId) {
        this.keywordId = keywordId;
    }

    public int getTaxonomyId() {
        return taxonomyId == null ? 0 : taxonomyId;
    }

    public void setTaxonomyId(int taxonomyId) {
        this.taxonomyId = taxonomyId;
    }

    public void setTaxFacetType(int taxFacetType) {
        this.taxFacetType = taxFacetType;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setKeywordName(String keywordName) {
        this.keywordName = keywordName;
    }

    /**
     * The item the relation belongs to; its item id is stored with the relation.
     */
    public void setRelatedItem(ItemMeta relatedItem) {
        if (relatedItem != null) {
            this.itemId = relatedItem.getItemId();
        }
    }
}
