/*
 * Models the DataServices element, holding one schema and a version attribute; the factory sets
 * the schema after ODataMetaDataService has created this object.
 */
package com.telmerex.webservices.odata.model.metadata;

import com.telmerex.webservices.odata.model.metadata.schema.MetadataSchema;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class DataService {

  private MetadataSchema schema;

  /**
   * There is no setter, so the written version is always this initial value.
   */
  private String serviceVersion = "1.0";

  @XmlElement(name = "Schema")
  public MetadataSchema getSchema() {
    return schema;
  }

  public void setSchema(MetadataSchema schema) {
    this.schema = schema;
  }

  @XmlAttribute(name = "DataServiceVersion", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
  public String getServiceVersion() {
    return serviceVersion;
  }
}
