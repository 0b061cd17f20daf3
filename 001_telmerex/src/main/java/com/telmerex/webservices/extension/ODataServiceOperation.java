package com.telmerex.webservices.extension;

import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.input.handler.ODataRequestContext;
import com.telmerex.webservices.odata.input.handler.ODataResponse;
import com.telmerex.webservices.odata.model.ODataType;

import java.util.Map;

public interface ODataServiceOperation extends WebserviceExtension {

    /**
     * The service operation to register.
     *
     * @return Operation name to register as service operation
     */
    String getServiceOperation();

    /**
     * The resource to perform the operation on. Can be a complex path.
     *
     * @return The entity set to perform the operation on.
     */
    String getMetaEntitySet();

    /**
     * The entitySet type the operation returns.
     *
     * @return The type, either a single entity or an EntitySet
     */
    String getMetaReturnType();


    /**
     *  Parameters the service can expect to be passed.
     *
     * @return The service operation parameter names mapped to their types.
     */
    Map<String, ODataType> getMetaParametersMap();

    ODataResponse handleRequest(ODataRequestContext requestContext, ODataMediaType mediaType);
}
