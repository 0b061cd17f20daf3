/*
 * Models a FunctionImport element for a service operation: the name, entity set, return type and
 * HTTP method become attributes, and the parameter map is turned into Parameter child elements
 * when marshalled. The factory fills every field through the five-argument constructor.
 */
package com.telmerex.webservices.odata.model.metadata.schema;

import com.telmerex.webservices.odata.model.ODataType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "name", "entitySet", "returnType", "httpMethod" , "parameter" })
public class FunctionImport {

  private String name;

  private String entitySet;

  private String returnType;

  private String httpMethod;

  private Map<String, ODataType> parameterMap;

  public FunctionImport() {
  }

  /**
   * @param name
   * @param entitySet
   * @param returnType
   * @param httpMethod
   * @param parameterMap
   */
  public FunctionImport(String name, String entitySet, String returnType, String httpMethod,
          Map<String, ODataType> parameterMap) {
    this.name = name;
    this.entitySet = entitySet;
    this.returnType = returnType;
    this.httpMethod = httpMethod;
    this.parameterMap = parameterMap;
  }

  /**
   * @return the name
   */
  @XmlAttribute(name = "Name")
  public String getName() {
    return name;
  }

  /**
   * @return the entitySet
   */
  @XmlAttribute(name = "EntitySet")
  public String getEntitySet() {
    return entitySet;
  }

  /**
   * @return the return type
   */
  @XmlAttribute(name = "ReturnType")
  public String getReturnType() {
    return returnType;
  }

  /**
   * @return the http method
   */
  @XmlAttribute(name = "HttpMethod", namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata")
  public String getHttpMethod() {
    // The factory always passes GET here.
    return httpMethod;
  }

  /**
   * @return the paramters
   */
  @XmlElement(name = "Parameter")
  public List<Parameter> getParameter() {
    // Builds a new list on each call with one Parameter per map entry, in the map's own iteration
    // order, so a map with a defined order keeps the parameters in that order.
    List<Parameter> parameterList = new ArrayList<Parameter>();

    for (Map.Entry<String, ODataType> parametersEntry : parameterMap.entrySet()) {
      parameterList.add(new Parameter(parametersEntry.getKey(), parametersEntry.getValue()));
    }

    return parameterList;
  }

  // Nested type for one Parameter element; its type is held as an ODataType and written as the Edm
  // name.
  @XmlType(propOrder = { "name", "type", "mode" })
  public static class Parameter {

    private String name;

    private ODataType type;

    public Parameter() {
    }

    /**
     * @param name
     * @param type
     */
    public Parameter(String name, ODataType type) {
      this.name = name;
      this.type = type;
    }

    /**
     * @return the name
     */
    @XmlAttribute(name = "Name")
    public String getName() {
      return name;
    }

    /**
     * @return the type
     */
    @XmlAttribute(name = "Type")
    public String getType() {
      // Example: ODataType.INT32 is written as Edm.Int32.
      return type.getODataType();
    }

    /**
     * @return the mode
     */
    @XmlAttribute(name = "Mode")
    public String getMode() {
      // Every parameter is declared input-only, and there is no field behind the mode.
      return "In";
    }
  }
}
