package com.telmerex.webservices.extension;

import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.input.handler.ODataRequestContext;
import com.telmerex.webservices.odata.input.handler.ODataResponse;
import com.telmerex.webservices.odata.model.ODataType;

import java.util.Map;

/**
 * This is an interface describing the functions needed to implement a custom server operation
 */
public interface ODataServiceOperation
{

    /**
     * returns the name to be used in service Operations request
     * @return name of the service operation e.g. "GetMasterThumbnail"
     */
    String getServiceOperation();

    /**
     * returns the names of the entities to return as part of metadata in $metadata request
     * @return name of the entity e.g. "MultiMediaThumbnailStream"
     */
    String getMetaEntitySet();

    /**
     * returns the names of the entities as a single returned value as part of metadata in $metadata request
     * @return name of the entity type of the return value e.g. "MultiMediaThumbnailStream"
     */
    String getMetaReturnType();

    /**
     * returns a map of parameters and their types describing parameters of the the service
     * @return (parameter_name, parameter_ODataType) ; e.g. ("parameter1", ODataType.TypeInt64)
     */
    Map<String, ODataType> getMetaParametersMap ();

    /**
     * Handles a request to the ODATA processor and optionally returns a media item that will be directly returned
     * @param odataRequestContext - request info from webservice
     * @param mediaType           - media type from webservice
     * @return un-managed response for the OData media request
     */
    ODataResponse handleRequest(ODataRequestContext odataRequestContext, ODataMediaType mediaType);


}
