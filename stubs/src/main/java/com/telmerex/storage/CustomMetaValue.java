/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A custom meta value of an item (ITEM_TYPE 16 component, 64 page, 1024 keyword). Table
 * CUSTOM_META; CUSTOM_META_VALUE_ID is generated. KEY_TYPE 2 means a date value, 3 a float value,
 * anything else a string value.
 */
@Entity
@Table(name = "CUSTOM_META")
public class CustomMetaValue extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int customMetaValueId;
    private int publicationId;
    private int itemId;
    private int itemType;
    private String keyName;
    private Integer keyType;
    private String stringValue;
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateValue;
    private Float floatValue;

    public CustomMetaValue() {
    }

    public int getCustomMetaValueId() {
        return customMetaValueId;
    }

    /**
     * @param customMetaValueId 0 for a value that is stored as a new row
     */
    public void setCustomMetaValueId(int customMetaValueId) {
        this.customMetaValueId = customMetaValueId;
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

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public int getKeyType() {
        return keyType == null ? 0 : keyType;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    /**
     * @return the date value for key type 2, the float value for 3, otherwise the string value
     */
    public Object getValue() {
        switch (getKeyType()) {
            case 2:
                return dateValue;
            case 3:
                return floatValue;
            default:
                return stringValue;
        }
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public Date getDateValue() {
        return dateValue;
    }

    public void setDateValue(Date dateValue) {
        this.dateValue = dateValue;
    }

    public Float getFloatValue() {
        return floatValue;
    }

    public void setFloatValue(Float floatValue) {
        this.floatValue = floatValue;
    }
}
