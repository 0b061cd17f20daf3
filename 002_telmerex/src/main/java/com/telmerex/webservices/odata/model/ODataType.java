/*
 * Maps OData EDM primitive type names to enum constants and back; getTypeForString falls back to
 * STRING for any name it does not know.
 */
package com.telmerex.webservices.odata.model;

public enum ODataType {

    BINARY("Edm.Binary"),
    BOOLEAN("Edm.Boolean"),
    BYTE("Edm.Byte"),
    DATETIME("Edm.DateTime"),
    DATETIMEOFFSET("Edm.DateTimeOffset"),
    DECIMAL("Edm.Decimal"),
    DOUBLE("Edm.Double"),
    FACETS("Edm.Facets"),
    GUID("Edm.Guid"),
    INT16("Edm.Int16"),
    INT32("Edm.Int32"),
    INT64("Edm.Int64"),
    SINGLE("Edm.Single"),
    STRING("Edm.String"),
    TIME("Edm.Time");

    private String odataType;

    ODataType(String odataType) {
        this.odataType = odataType;
    }

    public String getODataType() {
        return odataType;
    }

    /**
     * Linear scan with exact, case-sensitive equals: "Edm.Int32" gives INT32, but "edm.int32",
     * null or an unknown name all fall through to STRING.
     */
    public static ODataType getTypeForString(String type) {
        for (ODataType odataType : ODataType.values()) {
            if (odataType.getODataType().equals(type)) {
                return odataType;
            }
        }
        return STRING;
    }
}
