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
 * This class implements the OData webservice.
 */
@Path("/odata.svc")
public class ODataWebservice {

    /**
     * Shared by every handler; messages name the resource path or the requested document.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ODataWebservice.class);
    private static final String ACCEPT_HEADER = "Accept";

    @Context
    private HttpServletRequest servletRequest;

    /**
     * Get the root service of the web service.
     *
     * @param format The format used for the request.
     * @return The {@link javax.ws.rs.core.Response} with collection document of the webservice as entity.
     */
    @GET
    public Response rootService(@DefaultValue("") @QueryParam("$format") String format) {
        LOG.debug("Requested root collections document");
        // The context carries the response media type: $format wins over the Accept header.
        ODataRequestContext context = new ODataRequestContext(servletRequest.getRequestURL().toString(), getAcceptMediaType(servletRequest, format));
        ODataMediaType mediaType = getAcceptMediaType(servletRequest, format);
        ODataWebserviceHandler handler = new ODataWebserviceHandler();
        // The root collections document is built against the base URL held by the context.
        ODataResponse odataResponse = handler.rootService(mediaType, context.getBaseUrl());
        // The content type comes from the negotiated media type, not from the handler response,
        // and the status is always 200.
        return Response.ok(odataResponse.getResponseContent(),
                mediaType.getContentType()).build();
    }

    /**
     * Handles a normal GET request for a specific resource.
     *
     * @param resourcePath The resource path that has to be handled.
     * @param format       The format used for the request.
     * @return The {@link javax.ws.rs.core.Response} of the request.
     */
    @GET
    @Path("/{resourcePath:.*}")
    public Response handleResourceRequest(@PathParam("resourcePath") String resourcePath,
                                          @DefaultValue("") @QueryParam("$format") String format) {
        // A non-empty $format query parameter overrides the Accept header when choosing the
        // response media type.
        ODataRequestContext context = new ODataRequestContext(servletRequest.getRequestURL().toString(), getAcceptMediaType(servletRequest, format));
        // Query parameters must be in the context before the handler runs, since it reads them
        // from there.
        fillRequestContextParameters(servletRequest, context);
        ODataWebserviceHandler handler = new ODataWebserviceHandler();
        ODataResponse response = handler.handleResourceRequest(resourcePath, context);
        // Binary content takes precedence, so media resources are returned as bytes and everything
        // else as text.
        final Object resp = response.getResponseBinaryContent() != null ? response.getResponseBinaryContent() : response.getResponseContent();
        // Reads always answer 200; only the write paths use the handler's status code through
        // buildResponse.
        return addHeadersToResponseBuilder(Response.ok(resp, response.getOdataMediaType().getContentType())).build();
    }

    /**
     * POST a new oData entity.
     *
     * @param resourcePath The path of the new entity to be POSTed.
     * @param data         The data of the new entity.
     * @return The {@link javax.ws.rs.core.Response} of the POST on the oData webservice.
     */
    @POST
    @Consumes({ "application/atom+xml", "application/xml", "application/json" })
    @Path("/{resourcePath:.*}")
    public Response insertODataEntity(@PathParam("resourcePath") String resourcePath, String data) {
        // Writes pass a null format, so only the Accept header decides the response media type.
        ODataRequestContext context = new ODataRequestContext(servletRequest.getRequestURL().toString(), getAcceptMediaType(servletRequest, null));
        fillRequestContextParameters(servletRequest, context);
        ODataWebserviceHandler handler = new ODataWebserviceHandler();
        // The body's media type comes from Content-Type and is kept apart from the response media
        // type above.
        ODataMediaType contentType = getContentType(servletRequest);
        ODataResponse response = handler.insertODataEntity(resourcePath, data, contentType, context);
        return buildResponse(response, resourcePath);
    }

    /**
     * POST a new oData binary entity.
     *
     * @param resourcePath The path of the new entity to be POSTed.
     * @param data         The binary data of the new entity.
     * @return The {@link javax.ws.rs.core.Response} of the POST on the oData webservice.
     */
    @POST
    @Consumes("image/*")
    @Path("/{resourcePath:.*}")
    public Response insertODataBinaryEntity(@PathParam("resourcePath") String resourcePath, byte[] data) {
        //The Slug header carries the binary identifier, which is appended to the resource path.
        String binaryIdentifier = servletRequest.getHeader("Slug");
        // The identifier is appended as is, with no separator, e.g. path "Binaries/" and Slug
        // "img.png" give "Binaries/img.png".
        if (binaryIdentifier != null) {
            resourcePath += binaryIdentifier;
        }
        ODataRequestContext context = new ODataRequestContext(servletRequest.getRequestURL().toString(), getAcceptMediaType(servletRequest, null));
        fillRequestContextParameters(servletRequest, context);
        ODataWebserviceHandler handler = new ODataWebserviceHandler();
        ODataMediaType contentType = getContentType(servletRequest);
        ODataResponse response = handler.insertODataBinaryEntity(resourcePath, data, contentType, context);
        // The extended path, including the Slug, is the Location fallback when the handler's
        // location cannot be parsed.
        return buildResponse(response, resourcePath);
    }

    /**
     * UPDATE a oData binary entity.
     *
     * @param resourcePath The path of the entity to be PUT.
     * @param data         The binary data of the updated entity.
     * @return The {@link javax.ws.rs.core.Response} of the PUT on the oData webservice.
     */
    @PUT
    @Consumes("image/*")
    @Path("/{resourcePath:.*}")
    public Response updateODataBinaryEntity(@PathParam("resourcePath") String resourcePath, byte[] data) {
        ODataRequestContext context = new ODataRequestContext(servletRequest.getRequestURL().toString(), getAcceptMediaType(servletRequest, null));
        fillRequestContextParameters(servletRequest, context);
        ODataWebserviceHandler handler = new ODataWebserviceHandler();
        ODataMediaType contentType = getContentType(servletRequest);
        ODataResponse response = handler.updateODataBinaryEntity(resourcePath, data, contentType, context);
        return buildResponse(response, resourcePath);
    }

    /**
     * POST a new ODATA batch.
     *
     * @param resourcePath The resource path, which has to be $batch.
     * @param data         The multipart body of the batch.
     * @return The batch {@link javax.ws.rs.core.Response}, or null if the path is not $batch.
     */
    @POST
    @Consumes({ "multipart/mixed" })
    @Path("/{resourcePath:.*}")
    public Response handleBatchRequest(@PathParam("resourcePath") String resourcePath, String data) {
        Response batchResponse = null;
        // Only the literal path "$batch" is handled; any other path returns a null Response, which
        // JAX-RS sends as 204 No Content.
        if ("$batch".equals(resourcePath)) {
            ODataRequestContext context = new ODataRequestContext(servletRequest.getRequestURL().toString(), getAcceptMediaType(servletRequest, null));
            fillRequestContextParameters(servletRequest, context);
            ODataWebserviceHandler handler = new ODataWebserviceHandler();
            ODataMediaType contentType = getContentType(servletRequest);
            // The cast relies on handleBatch returning an ODataBatchResponse for batch input;
            // anything else raises ClassCastException.
            ODataBatchResponse response = (ODataBatchResponse) handler.handleBatch(data, contentType, context);
            // An empty resource path is passed, so an unparsable location falls back to an empty
            // URI.
            batchResponse = buildBatchResponse(response, "");
        }
        return batchResponse;
    }

    /**
     * UPDATE an new oData entity.
     *
     * @param resourcePath The path of the entity to be PUT.
     * @param data         The data of the updated entity.
     * @return The {@link javax.ws.rs.core.Response} of the PUT on the oData webservice.
     */
    @PUT
    @Consumes({ "application/atom+xml", "application/xml", "application/json" })
    @Path("/{resourcePath:.*}")
    public Response updateODataEntity(@PathParam("resourcePath") String resourcePath, String data) {
        ODataRequestContext context = new ODataRequestContext(servletRequest.getRequestURL().toString(), getAcceptMediaType(servletRequest, null));
        fillRequestContextParameters(servletRequest, context);
        ODataWebserviceHandler handler = new ODataWebserviceHandler();
        ODataMediaType contentType = getContentType(servletRequest);
        ODataResponse response = handler.updateODataEntity(resourcePath, data, contentType, context);
        return buildResponse(response, resourcePath);
    }

    /**
     * DELETE a oData entity.
     *
     * @param resourcePath The path of the entity to be DELETEd.
     * @return The {@link javax.ws.rs.core.Response} of the DELETE on the oData webservice.
     */
    @DELETE
    @Consumes({ "application/atom+xml", "application/json", "application/xml" })
    @Path("/{resourcePath:.*}")
    public Response deleteODataEntity(@PathParam("resourcePath") String resourcePath) {
        ODataRequestContext context = new ODataRequestContext(servletRequest.getRequestURL().toString(), getAcceptMediaType(servletRequest, null));
        fillRequestContextParameters(servletRequest, context);
        ODataWebserviceHandler handler = new ODataWebserviceHandler();
        ODataMediaType contentType = getContentType(servletRequest);
        ODataResponse response = handler.deleteODataEntity(resourcePath, contentType, context);
        return buildResponse(response, resourcePath);
    }

    /**
     * Create a {@link javax.ws.rs.core.Response} from a {@link ODataResponse}
     *
     * @param response     The ODataResponse.
     * @param resourcePath The resource path used as URI for the {@link javax.ws.rs.core.Response}
     * @return The builded {@link javax.ws.rs.core.Response}
     */
    private Response buildResponse(final ODataResponse response, final String resourcePath) {
        Response.ResponseBuilder responseBuilder = getResponseBuilder(response, resourcePath);
        return addHeadersToResponseBuilder(responseBuilder).build();
    }

    /**
     * Create a Batch {@link javax.ws.rs.core.Response} from a {@link com.telmerex.webservices.odata.input.handler.ODataBatchResponse}
     *
     * @param response     The ODataBatchResponse.
     * @param resourcePath The resource path used as URI for the {@link javax.ws.rs.core.Response}
     * @return The builded {@link javax.ws.rs.core.Response}
     */
    private Response buildBatchResponse(final ODataBatchResponse response, final String resourcePath) {
        // The status, entity and default content type come from the shared builder before the
        // batch boundary is set.
        Response.ResponseBuilder responseBuilder = getResponseBuilder(response, resourcePath);
        /** If the status code is below 400 we know the batch request is OK. */
        if (response.getStatusCode() < 400) {
            // Clients split the parts by this boundary, e.g. batch id "abc" gives
            // "multipart/mixed; boundary=batch_abc". Error responses keep the handler's media
            // type.
            responseBuilder = responseBuilder
                    .type(ODataMediaType.MULTIPART_MIXED.getContentType() + "; boundary=batch_" + response.getBatchId());
        }
        return addHeadersToResponseBuilder(responseBuilder).build();
    }

    /**
     * Create a base {@link javax.ws.rs.core.Response.ResponseBuilder} of a {@link ODataResponse}.
     *
     * @param response     The ODataResponse.
     * @param resourcePath The resource path used as URI for the {@link javax.ws.rs.core.Response}
     * @return The base response builder.
     */
    private Response.ResponseBuilder getResponseBuilder(final ODataResponse response, final String resourcePath) {
        // The handler's status code is used unchanged, e.g. 201 for a created entity.
        Response.ResponseBuilder responseBuilder = Response.status(response.getStatusCode());
        // Only the text content is sent here; binary content is used only by
        // handleResourceRequest.
        responseBuilder = responseBuilder.entity(response.getResponseContent());
        responseBuilder = responseBuilder.type(response.getOdataMediaType().getContentType());

        // A Location header is set only when the handler supplies a non-empty location.
        if (StringUtils.isNotEmpty(response.getLocation())) {
            try {
                URI location = new URI(response.getLocation());
                responseBuilder = responseBuilder.location(location);
            } catch (URISyntaxException e) {
                LOG.warn("Location id of the result could not be parsed into an URI: " + response.getLocation() + ". Using " + resourcePath + " instead.");
                // URI.create throws IllegalArgumentException if the resource path is not a valid
                // URI either.
                URI location = URI.create(resourcePath);
                responseBuilder = responseBuilder.location(location);
            }
        }
        return responseBuilder;
    }

    /**
     * Copies the headers stored under the RESPONSE_HEADERS claim onto the response. Without a
     * claim store or that claim, the builder is returned unchanged.
     */
    private Response.ResponseBuilder addHeadersToResponseBuilder(Response.ResponseBuilder responseBuilder) {
        final ClaimStore claimStore = WebContext.getCurrentClaimStore();
        if (claimStore != null) {
            Map<String, String> headers = (Map<String, String>) claimStore.get(WebClaims.RESPONSE_HEADERS);
            if (headers != null) {
                for (final String headerName : headers.keySet()) {
                    responseBuilder = responseBuilder.header(headerName, headers.get(headerName));
                }
            }
        }
        return responseBuilder;
    }

    private static ODataMediaType getContentType(HttpServletRequest servletRequest) {
        // A missing Content-Type header reaches getMediaTypeWithDefault as null.
        return ODataMediaType.getMediaTypeWithDefault(servletRequest.getContentType());
    }

    private static ODataMediaType getAcceptMediaType(HttpServletRequest servletRequest, String format) {
        // Null or empty $format means the Accept header decides.
        if (StringUtils.isEmpty(format)) {
            String acceptHeader = servletRequest.getHeader(ACCEPT_HEADER);
            /** Accept defines the content type of the Response */
            return ODataMediaType.getMediaTypeWithDefault(acceptHeader);
        } else {
            // Only the exact lowercase value "json" selects JSON; any other value, e.g. "xml" or
            // "JSON", gives Atom.
            if (format.equals("json")) {
                return ODataMediaType.APPLICATION_JSON;
            }
            /** ATOM is the default format in the OData specification. */
            return ODataMediaType.APPLICATION_ATOM_XML;
        }
    }

    private static void fillRequestContextParameters(HttpServletRequest servletRequest, ODataRequestContext context) {
        Map<String, Object[]> paramMap = servletRequest.getParameterMap();
        for (Map.Entry<String, Object[]> entry : paramMap.entrySet()) {
            // Only the first value of a repeated parameter is kept, e.g. "?$top=5&$top=10" stores
            // "$top" as "5". Parameters without values are skipped.
            if (entry.getValue().length > 0) {
                context.addRequestParam(entry.getKey(), entry.getValue()[0].toString());
            }

        }
    }
}
