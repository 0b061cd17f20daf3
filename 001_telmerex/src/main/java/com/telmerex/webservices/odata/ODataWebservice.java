package com.telmerex.webservices.odata;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.web.WebClaims;
import com.telmerex.ambientdata.web.WebContext;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.input.handler.ODataBatchResponse;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.input.handler.ODataRequestContext;
import com.telmerex.webservices.odata.input.handler.ODataResponse;
import com.telmerex.webservices.odata.input.handler.ODataWebserviceHandler;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains all the endpoints on the OData base path.
 * @see ODataWebserviceHandler for the actual handling of the requests.
 */
@Path("/odata.svc")
public class ODataWebservice
{
    private static final Logger LOG = LoggerFactory.getLogger(ODataWebservice.class);
    /**
     * This header is only consulted when no $format query parameter is given.
     */
    private static final String ACCEPT_HEADER = "Accept";

    /**
     * With the default per-request resource lifecycle, this holds the current request. Every
     * endpoint reads the URL, headers and parameters from it.
     */
    @Context 
    private HttpServletRequest servletRequest;
    
    /**
	 * Retrieves the service document.
	 * The service document describes the entity containers as described by the OData specification.
	 *
	 * @param format Used to define the format of the response. When the value of the query parameter is json then the reponse type will
	 *               be in JSON format. Any other value gives the XML (Atom) format. If the format query 
	 *               parameter is not specified, the Accept header of the request is used.
	 * @return {@link Response} containing the service document.
	 */
    @GET
    public Response rootService(@DefaultValue("") @QueryParam("$format")String format)
    {
        LOG.debug("Requested root collections document");
        ODataRequestContext context = new ODataRequestContext(servletRequest.getRequestURL().toString(), getAcceptMediaType(servletRequest, format));
        ODataMediaType mediaType = getAcceptMediaType(servletRequest, format);
        ODataWebserviceHandler handler = new ODataWebserviceHandler();
        // The service document's base URL is derived from the request URL.
        ODataResponse odataResponse = handler.rootService(mediaType, context.getBaseUrl());
        // Unlike the resource responses, headers from the claim store are not added here.
        return addDataServiceHeaderToResponseBuilder(odataResponse, Response.ok(odataResponse.getResponseContent(), mediaType.getContentType())).build();
    }

    /**
     * Retrieves a specific resource, works for either object collections or a single entity.
     * The incoming URL determines the type of request this is.
     * @param resourcePath the resource to retrieve
     * @param format the requested response format
     * @return the response object
     */
    @GET
    @Path("/{resourcePath:.*}")
    public Response handleResourceRequest(@PathParam("resourcePath")String resourcePath, @DefaultValue("") @QueryParam("$format")String format)
    {
        // The response format comes from $format, falling back to the Accept header.
        ODataRequestContext context = new ODataRequestContext(servletRequest.getRequestURL().toString(), getAcceptMediaType(servletRequest, format));
        // Only the first value of each query parameter reaches the handler.
        fillRequestContextParameters(servletRequest, context);
        ODataWebserviceHandler handler = new ODataWebserviceHandler();
        ODataResponse response = handler.handleResourceRequest(resourcePath, context);
        
        Object resp; //either set a binary or String entity for the builder, depending on content stream presence
        // Binary content takes precedence. The text content is sent only when there is no binary
        // content.
        if(response.getResponseBinaryContent() != null) 
        {
            resp = response.getResponseBinaryContent();
        }
        else 
        {
        	resp = response.getResponseContent();
        }
        
        //Build the response
        return addDataServiceHeaderToResponseBuilder(response, addHeadersToResponseBuilder(Response.ok(resp,
                                                                                                      response
                                                                                                          .getOdataMediaType()
                                                                                                          .getContentType()))).build();
    }

    /**
     * Insert a new entity into the given resource path.
     * @param resourcePath the resource to insert into
     * @param data the entity payload
     * @return the result of the insert
     */
    @POST
    @Consumes({ "application/atom+xml", "application/xml", "application/json" })
    @Path("/{resourcePath:.*}")
    public Response insertODataEntity(@PathParam("resourcePath") String resourcePath, String data)
    {
        // Writes take no $format. Null is passed as the format, so the Accept header decides the
        // response type.
        ODataRequestContext context = new ODataRequestContext(servletRequest.getRequestURL().toString(), getAcceptMediaType(servletRequest, null));
        fillRequestContextParameters(servletRequest, context);
        ODataWebserviceHandler handler = new ODataWebserviceHandler();
        // The payload format is taken from the request's Content-Type header, not from Accept.
        ODataMediaType contentType = getContentType(servletRequest);
        ODataResponse response = handler.insertODataEntity(resourcePath, data, contentType, context);
        return buildResponse(response, resourcePath);
    }

    /**
     * Insert a new binary entity into the given resource path, named by the Slug header.
     * @param resourcePath the resource to insert into
     * @param data the binary payload
     * @return the result of the insert
     */
    @POST
    @Consumes({ "application/octet-stream", "image/*" })
    @Path("/{resourcePath:.*}")
    public Response insertODataBinaryEntity(@PathParam("resourcePath") String resourcePath, byte[] data)
    {
        // The Slug value is appended with no separator, so "Binaries/" plus Slug "logo.png" gives
        // "Binaries/logo.png". The lengthened path is also the Location fallback.
        String binaryIdentifier = servletRequest.getHeader("Slug");
        resourcePath = resourcePath + (binaryIdentifier != null ? binaryIdentifier : "");

        ODataRequestContext context = new ODataRequestContext(servletRequest.getRequestURL().toString(), getAcceptMediaType(servletRequest, null));
        fillRequestContextParameters(servletRequest, context);
        ODataWebserviceHandler handler = new ODataWebserviceHandler();
        ODataMediaType contentType = getContentType(servletRequest);
        ODataResponse response = handler.insertODataBinaryEntity(resourcePath, data, contentType, context);

        return buildResponse(response, resourcePath);
    }

    /**
     * Update a external medialink with the request payload.
     * The resourcePath will target a single endpoint.
     * 
     * @param resourcePath the entity to update.
     * @param data the new data for the media resource.
     * @return the value of the updated field
     */
    @PUT
    @Consumes({ "application/octet-stream", "image/*" })
    @Path("/{resourcePath:.*}")
    public Response updateODataBinaryEntity(@PathParam("resourcePath")String resourcePath, byte[]data)
    {
        ODataRequestContext context = new ODataRequestContext(servletRequest.getRequestURL().toString(), getAcceptMediaType(servletRequest, null));
        fillRequestContextParameters(servletRequest, context);
        ODataWebserviceHandler handler = new ODataWebserviceHandler();
        ODataMediaType contentType = getContentType(servletRequest);
        ODataResponse response = handler.updateODataBinaryEntity(resourcePath,data,contentType, context);
        
        return buildResponse(response, resourcePath);
    }

    /**
     * Handles a batch request; only the $batch resource path is accepted.
     * @param resourcePath the resource path, expected to be $batch
     * @param data the multipart batch payload
     * @return the result of the batch request, or null for any other resource path
     */
    @POST
    @Consumes({ "multipart/mixed" })
    @Path("/{resourcePath:.*}")
    public Response handleBatchRequest(@PathParam("resourcePath") String resourcePath, String data)
    {
        Response batchResponse = null;

        // JAX-RS picks among the POST methods on this path by Content-Type, so every
        // multipart/mixed POST lands here. Only "$batch" is handled. Returning null makes JAX-RS
        // answer 204 No Content.
        if("$batch".equals(resourcePath))
        {
            ODataRequestContext context = new ODataRequestContext(servletRequest.getRequestURL().toString(), getAcceptMediaType(servletRequest, null));
            fillRequestContextParameters(servletRequest, context);
            ODataWebserviceHandler handler = new ODataWebserviceHandler();
            ODataMediaType contentType = getContentType(servletRequest);
            ODataResponse response = handler.handleBatch(data, contentType, context);
            // A batch response needs the multipart type with its boundary. Any other result, such
            // as an error, is built like a normal response.
            if (response instanceof ODataBatchResponse)
            {
            	// The empty path is only used as the Location fallback when the handler's location
            	// cannot be parsed.
            	batchResponse = buildBatchResponse((ODataBatchResponse) response, "");
            }
            else
            {
            	batchResponse = buildResponse(response, resourcePath);
            }
        }

        return batchResponse;
    }
    
    /**
     * Update an ODATA Entity with the request payload, specified in the resource path
     * @param resourcePath the entity to update.
     * @param data the entity payload
     * @return the result of the update
     */
    @PUT
    @Consumes({ "application/atom+xml", "application/xml", "application/json" })
    @Path("/{resourcePath:.*}")
    public Response updateODataEntity(@PathParam("resourcePath") String resourcePath, String data)
    {
        ODataRequestContext context = new ODataRequestContext(servletRequest.getRequestURL().toString(), getAcceptMediaType(servletRequest, null));
        fillRequestContextParameters(servletRequest, context);
        ODataWebserviceHandler handler = new ODataWebserviceHandler();
        ODataMediaType contentType = getContentType(servletRequest);
        ODataResponse response = handler.updateODataEntity(resourcePath, data, contentType, context);
        return buildResponse(response, resourcePath);
    }

    /**
     * Delete the entity specified in the resource path
     * @param resourcePath the entity to delete.
     * @return the result of the delete
     */
    @DELETE
    @Consumes({ "application/atom+xml", "application/json", "application/xml" })
    @Path("/{resourcePath:.*}")
    public Response deleteODataEntity(@PathParam("resourcePath") String resourcePath)
    {
        ODataRequestContext context = new ODataRequestContext(servletRequest.getRequestURL().toString(), getAcceptMediaType(servletRequest, null));
        fillRequestContextParameters(servletRequest, context);
        ODataWebserviceHandler handler = new ODataWebserviceHandler();
        ODataMediaType contentType = getContentType(servletRequest);
        ODataResponse response = handler.deleteODataEntity(resourcePath, contentType, context);
        return buildResponse(response, resourcePath);
    }

    private Response buildResponse(ODataResponse response, String resourcePath)
    {
        Response.ResponseBuilder responseBuilder = getResponseBuilder(response, resourcePath);
        return addHeadersToResponseBuilder(responseBuilder).build();
    }

    private Response buildBatchResponse(ODataBatchResponse response, String resourcePath)
    {
        Response.ResponseBuilder responseBuilder = getResponseBuilder(response, resourcePath);
        // Only non-error batch responses get the multipart type, with boundary "batch_" plus the
        // batch id. For example, id "abc" gives "; boundary=batch_abc" after the type. Error
        // responses keep the type set by getResponseBuilder.
        if(response.getStatusCode() < 400)
        {
        	responseBuilder = responseBuilder.type(ODataMediaType.MULTIPART_MIXED.getContentType()+"; boundary=batch_"+response.getBatchId());
        }
        return addHeadersToResponseBuilder(responseBuilder).build();
    }

    private Response.ResponseBuilder getResponseBuilder(ODataResponse response, String resourcePath)
    {
        Response.ResponseBuilder responseBuilder = Response.status(response.getStatusCode());
        // Only the text content is sent here. Binary content is sent only by the GET resource
        // endpoint. A 204 gets no entity: JAX-RS (Jersey 1) answers a 204 that has one with 200.
        responseBuilder = responseBuilder.entity(response.getStatusCode() == 204 ? null : response.getResponseContent());
        responseBuilder = responseBuilder.type(response.getOdataMediaType().getContentType());
        responseBuilder = addDataServiceHeaderToResponseBuilder(response, responseBuilder);
        // A Location header is set only when the handler supplied one. If it is not a valid URI,
        // the resource path is used instead, provided that one is a valid URI.
        if(StringUtils.isNotEmpty(response.getLocation()))
        {
            try
            {
                URI location = new URI(response.getLocation());
                responseBuilder = responseBuilder.location(location);
            }
            catch (URISyntaxException e)
            {
                LOG.warn("Location id of the result could not be parsed into an URI: " + response.getLocation() + 
                        ". Using " + resourcePath + " instead.");
                try
                {
                    URI location = URI.create(resourcePath);
                    responseBuilder = responseBuilder.location(location);
                }
                catch (IllegalArgumentException iae)
                {
                    LOG.warn("Resource path could not be parsed into an URI either: " + resourcePath);
                }
            }
        }
        return responseBuilder;
    }

    private Response.ResponseBuilder addDataServiceHeaderToResponseBuilder(ODataResponse response,
            Response.ResponseBuilder responseBuilder)
    {
    	// Every response built through this method carries the data service version header.
    	return responseBuilder.header(ODataResponse.getDataServiceVersionHeaderName(), ODataResponse.getDataServiceVersion());
    }

    /**
     * Add the response headers from the claimstore to the ResponseBuilder, so they can be added to the response going back to the client.
     */
    @SuppressWarnings("unchecked")
    private Response.ResponseBuilder addHeadersToResponseBuilder(Response.ResponseBuilder responseBuilder) 
    {
        // When there is no claim store, or it holds no header map, the builder is returned
        // unchanged.
        ClaimStore claimStore = WebContext.getCurrentClaimStore();
        if (claimStore != null)
        {
            Map<String,String> headers = (Map<String,String>)claimStore.get(WebClaims.RESPONSE_HEADERS);
            if(headers != null)
            {
            	for(String headerName : headers.keySet())
            	{
            		// header() adds a value rather than replacing one, so a header that is already
            		// set ends up with both values.
            		responseBuilder = responseBuilder.header(headerName, headers.get(headerName));
            	}
            }
        }
        return responseBuilder;
    }
    
    private static ODataMediaType getContentType(HttpServletRequest servletRequest)
    {
        return ODataMediaType.getMediaTypeWithDefault(servletRequest.getContentType());
    }

    private static ODataMediaType getAcceptMediaType(HttpServletRequest servletRequest, String format)
    {
        if (StringUtils.isEmpty(format))
        {
            String acceptHeader = servletRequest.getHeader(ACCEPT_HEADER);
            return ODataMediaType.getMediaTypeWithDefault(acceptHeader);
        }
        else
        {
            // Only exactly "json" selects JSON. Any other non-empty value, such as "JSON" or
            // "xml", gives Atom XML.
            if (format.equals("json"))
            {
                return ODataMediaType.APPLICATION_JSON;
            }
            else
            {
                return ODataMediaType.APPLICATION_ATOM_XML;
            }
        }
    }

    private static void fillRequestContextParameters(HttpServletRequest servletRequest, ODataRequestContext context)
    {
        // Parameters with no values are skipped, and repeated ones keep only their first value, so
        // "$top=5&$top=10" yields "5".
        Map<String, Object[]> paramMap = servletRequest.getParameterMap();
        for (Map.Entry<String, Object[]> entry : paramMap.entrySet())
        {
            if(entry.getValue().length > 0)
            {
                context.addRequestParam(entry.getKey(), entry.getValue()[0].toString());
            }
        }
    }
}
