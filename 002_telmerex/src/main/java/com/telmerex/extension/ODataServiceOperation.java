package com.telmerex.extension;

import com.telmerex.webservices.odata.model.ODataType;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** Service Operation interface. */
public interface ODataServiceOperation {

	/**
	 * Get the service operation name.
	 * This name is an endpoint for the exposed service, and will be added to the end of the resource path of the OData service.
	 * For instance if get allItems is returned, then http://localhost:8082/userwork/StructureGroups/88/Items/allItems would call the correct
	 * service operation.
	 * 
	 * @return
	 */
	public abstract String getServiceOperation();

	/** Return the meta data file for the Service Operation. */
	public abstract String getMetaEntitySet();

	/** Return the returnType object type. */
	public abstract String getMetaReturnType();

	/** Return the parameters parsed from the request URI. */
	public abstract Map<String, ODataType> getMetaParametersMap();

	/**
	 * Handle the HTTP request, and return an appropriate Response object.
	 * 
	 * @param servletRequest The servlet request object containing headers etc.
	 * 
	 * @param mediaType The content type mediatype required.
	 * 
	 * @return a non-null response object, which will contain the response to return to the client side.
	 */
	public abstract Response handleRequest(HttpServletRequest servletRequest, MediaType mediaType);

}
