/*
 * Wraps one OData property value for JAXB output: the value string becomes the element text, and
 * two attributes in the metadata namespace carry the Edm type name and a null marker. Each
 * constructor turns its argument into text and picks the type. The numeric, Boolean and ODataType
 * variants pass it on to the (String, String) constructor, while the Date constructor formats its
 * own text. The null marker is set to "true" only when the value is empty or the date is null;
 * otherwise it stays null and, like an unset type, is left out of the output.
 */
package com.telmerex.webservices.odata.model;

import com.telmerex.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

/**
 * PUBLIC_MEMBER binds the public getter/setter pairs rather than the fields, and getDate and
 * isNull() are kept out of the XML with XmlTransient.
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ODataProperty {

  private String type;

  private String value;

  private String isNull;

  private Date date;

  public ODataProperty() {
  }

  /**
   * Properties built this way carry no type attribute, so only the text and possibly the null
   * marker are written.
   */
  public ODataProperty(String value) {
    this.value = value;
    type = null;
    if (StringUtils.isEmpty(value)) {
      isNull = "true";
    }
  }

  public ODataProperty(String value, ODataType type) {
    this(value, type.getODataType());
  }

  /**
   * Example: 42 becomes the text "42" with type Edm.Int32.
   */
  public ODataProperty(int value) {
    this("" + value, ODataType.INT32);
  }

  public ODataProperty(long value) {
    this("" + value, ODataType.INT64);
  }

  public ODataProperty(float value) {
    this("" + value, ODataType.DECIMAL);
  }

  public ODataProperty(Date value) {
    type = ODataType.DATETIME.getODataType();
    if (value != null) {
      // the Z pattern writes the zone offset without the colon OData expects
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
      // SimpleDateFormat formats in the default time zone, so the written offset is that zone's
      // offset for the given instant.
      String formattedDate = df.format(value);

      // Example offset: +0100 becomes +01:00, because the colon goes in at index length minus 2.
      StringBuilder dateFormatBuilder = new StringBuilder(formattedDate);
      // change wrong OData format by manually inserting : after two numbers from
      // the right
      dateFormatBuilder.insert(formattedDate.length() - 2, ":");
      this.value = dateFormatBuilder.toString();
      this.date = value;
    } else {
      isNull = "true";
    }
  }

  public ODataProperty(Boolean value) {
    this(value.toString(), ODataType.BOOLEAN);
  }

  public ODataProperty(int value, ODataType type) {
    this(value + "", type);
  }

  public ODataProperty(String value, String type) {
    this.value = value;
    this.type = type;

    if (StringUtils.isEmpty(value)) {
      isNull = "true";
    }
  }

  /**
   * @return the type
   */
  @XmlAttribute(namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
  public String getType() {
    return this.type;
  }

  /**
   * @param propertyType
   *          the type to set
   */
  public void setType(String propertyType) {
    this.type = propertyType;
  }

  /**
   * @return the value
   */
  @XmlValue
  public String getValue() {
    return this.value;
  }

  /**
   * @param value
   *          the value to set
   */
  public void setValue(String value) {
    this.value = value;
  }

  @XmlTransient
  public Date getDate() {
    return date;
  }

  /**
   * @return the is null
   */
  @XmlAttribute(name = "null", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
  public String getIsNull() {
    return this.isNull;
  }

  /**
   * @param isNull
   *          the isNull to set
   */
  public void setIsNull(String isNull) {
    this.isNull = isNull;
  }

  /**
   * @return the is null
   */
  @XmlTransient
  public boolean isNull() {
    // Only the exact lowercase string "true" counts; a null marker or any other text gives false.
    return StringUtils.isNotEmpty(isNull) && isNull.equals("true");
  }
}
