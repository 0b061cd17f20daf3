/*
 * Forms the root Edmx element of the metadata document, which contains a single DataServices
 * element. The constructor creates the DataService up front, so the factory can set its schema
 * straight away without a null check.
 */
package com.telmerex.webservices.odata.model.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <code>
 * @startuml
 * Edmx - DataServices : <b>contains [1..1] DataServices elements</b>
 * DataService - Schema : <b>contains [1..1] MetadataSchema elements</b>
 * @enduml
 * </code>
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlRootElement(name = "Edmx", namespace = "http://schemas.microsoft.com/ado/2007/06/edmx")
public class ODataMetaDataService {

  private DataService dataservice;

  public ODataMetaDataService() {
    dataservice = new DataService();
  }

  @XmlElement(name = "DataServices", namespace = "http://schemas.microsoft.com/ado/2007/06/edmx")
  public DataService getDataservice() {
    return dataservice;
  }

  public void setDataservice(DataService dataservice) {
    this.dataservice = dataservice;
  }
}
