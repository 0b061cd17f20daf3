package com.telmerex.webservices.odata.input;

import com.telmerex.webservices.odata.ODataWebserviceExtensionManager;

import java.util.List;

/**
 * <p>
 * <strong>OdataInputElementTypeFactory</strong>
 * </p>
 * Factory which returns a single instance of a OdataInputElementType
 * for an entity resource name. If not available then the default {ODATA_PROPERTY}
 * type is returned.
 *
 */
public class OdataInputElementTypeFactory {

    /**
     * Fetched once, when the class is loaded.
     */
    private static ODataWebserviceExtensionManager extensionManager = ODataWebserviceExtensionManager.getInstance();

    /**
     * Linear scan with an exact, case-sensitive name match. A name with no match returns
     * ODATA_PROPERTY instead of failing.
     */
    public static ODataInputElementType getType(final String name) {

        List<ODataInputElementType> resourceEntries = extensionManager.getTypes();
        for (ODataInputElementType type : resourceEntries) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return ODataInputElementType.ODATA_PROPERTY;
    }

}
