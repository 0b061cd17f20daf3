/*
 * Maps one CustomMetaValue, a typed key/value entry tied to an item, onto OData properties that
 * JAXB writes under a properties root. Identity fields are copied directly. The value goes into
 * one of three slots chosen by the key type, and the other two slots get empty strings, so every
 * instance built from a CustomMetaValue has all three value elements. Element order comes from
 * propOrder, not from field order.
 */
package com.telmerex.webservices.odata.model.wrappers;

import com.telmerex.storage.CustomMetaValue;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.ODataType;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "properties", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(propOrder = {"publicationId", "itemId", "id", "keyName", "itemType", "floatValue", "stringValue", "dateValue"})
public class CustomMetaPropertyWrapper extends PropertyWrapper {
    // Exposed only through getId/setId; the field name itself never appears in the XML.
    private ODataProperty customMetaValueId;
    private ODataProperty publicationId;
    private ODataProperty itemId;
    private ODataProperty keyName;
    private ODataProperty itemType;
    private ODataProperty floatValue;
    private ODataProperty stringValue;
    private ODataProperty dateValue;

    public CustomMetaPropertyWrapper() {
    }

    public CustomMetaPropertyWrapper(CustomMetaValue customMetaValue) {
        this.customMetaValueId = new ODataProperty( customMetaValue.getCustomMetaValueId() );
        this.publicationId = new ODataProperty( customMetaValue.getPublicationId() );
        this.itemId = new ODataProperty( customMetaValue.getItemId() );
        this.itemType = new ODataProperty( customMetaValue.getItemType() );
        this.keyName = new ODataProperty( customMetaValue.getKeyName() );

        //Initialize properties according to the keyType (2 = date, 3 = float, otherwise string),
        //the other value properties get empty values
        if (customMetaValue.getKeyType() == 2){
            // The value is cast to Date, so for key type 2 getValue() must hold a Date or null, or
            // a ClassCastException is thrown.
            this.dateValue = new ODataProperty( (Date) customMetaValue.getValue());
            this.stringValue = new ODataProperty( "" );
            // The unused float slot is an empty string paired with ODataType.DECIMAL, while the
            // unused string slot on the line above is given no explicit type.
            this.floatValue = new ODataProperty( "", ODataType.DECIMAL );
        }
        else if (customMetaValue.getKeyType() == 3){
            // Key type 3 requires a Float: the value is cast and unboxed with floatValue(), so a
            // null value throws NullPointerException. Example: a Float 2.5 yields FloatValue 2.5,
            // StringValue "" and a DateValue "" typed DATETIME.
            this.floatValue = new ODataProperty( ((Float) customMetaValue.getValue()).floatValue());
            this.stringValue = new ODataProperty( "" );
            this.dateValue = new ODataProperty("", ODataType.DATETIME);
        }
        else {
            // Any key type other than 2 or 3, for example 0 or 1, lands here, and the value must
            // then be a String or null.
            this.stringValue = new ODataProperty(  (String) customMetaValue.getValue());
            this.floatValue = new ODataProperty( "", ODataType.DECIMAL);
            this.dateValue = new ODataProperty("", ODataType.DATETIME);
        }

    }

    @XmlElement(name = "Id", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getId() {
        return customMetaValueId;
    }

    @XmlElement(name = "PublicationId", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getPublicationId() {
        return publicationId;
    }

    @XmlElement(name = "ItemId", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getItemId() {
        return itemId;
    }

    @XmlElement(name = "KeyName", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getKeyName() {
        return keyName;
    }

    @XmlElement(name = "ItemType", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getItemType() {
        return itemType;
    }

    @XmlElement(name = "FloatValue", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getFloatValue() {
        return floatValue;
    }

    @XmlElement(name = "StringValue", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getStringValue() {
        return stringValue;
    }

    @XmlElement(name = "DateValue", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices")
    public ODataProperty getDateValue() {
        return dateValue;
    }

    public void setId( ODataProperty customMetaValueId ) {
        this.customMetaValueId = customMetaValueId;
    }

    public void setPublicationId( ODataProperty publicationId ) {
        this.publicationId = publicationId;
    }

    public void setItemId( ODataProperty itemId ) {
        this.itemId = itemId;
    }

    public void setKeyName( ODataProperty keyName ) {
        this.keyName = keyName;
    }

    public void setItemType( ODataProperty itemType ) {
        this.itemType = itemType;
    }

    public void setFloatValue( ODataProperty floatValue ) {
        this.floatValue = floatValue;
    }

    public void setStringValue( ODataProperty stringValue ) {
        this.stringValue = stringValue;
    }

    public void setDateValue( ODataProperty dateValue ) {
        this.dateValue = dateValue;
    }
}
