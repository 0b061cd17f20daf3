package com.telmerex.webservices.odata.model;

public enum ODataType {
  BINARY("Edm.Binary"), BOOLEAN("Edm.Boolean"), BYTE("Edm.Byte"), DATETIME("Edm.DateTime"), DATETIMEOFFSET(
      "Edm.DateTimeOffset"), DECIMAL("Edm.Decimal"), DOUBLE("Edm.Double"), FACETS("Edm.Facets"), GUID("Edm.Guid"), INT16(
      "Edm.Int16"), INT32("Edm.Int32"), INT64("Edm.Int64"), SINGLE("Edm.Single"), STRING("Edm.String"), TIME("Edm.Time");

  private final String odataType;

  private ODataType(String odataType) {
    this.odataType = odataType;
  }

  public String getODataType() {
    return odataType;
  }

  /**
   * Returns the corresponding type, else {@link #STRING} as a fallback.
   * 
   * @param type
   *          the OData type name
   * @return the matching type
   */
  public static ODataType getTypeForString(String type) {
    for (ODataType oDataType : values()) {
      if (oDataType.getODataType().equals(type)) {
        return oDataType;
      }
    }

    return STRING;
  }
}
