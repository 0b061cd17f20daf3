/*
 * Routes OData web service requests: reads of feeds, entries and metadata, named service
 * operations, batches, and writes of entries and binary streams. Loading the class runs init once,
 * which reads a default $top from configuration and fills three static maps of extension services,
 * keyed by operation name or entity type name. Reads go to a matching service operation or to the
 * feed and metadata renderers. Writes first need the post-allowed claim, then parse the path,
 * resolve its element type and call the registered writable service. Most results pass through
 * buildOdataResponse, which picks JSON, XML, binary or plain-string output and sets status and
 * location.
 */
package com.telmerex.webservices.odata.input.handler;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.web.WebContext;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.util.HttpStatusCodes;
import com.telmerex.util.JAXBUtil;
import com.telmerex.util.ServiceExtensionException;
import com.telmerex.util.ServiceExtensionLoader;
import com.telmerex.webservices.QueryException;
import com.telmerex.webservices.extension.ODataServiceOperation;
import com.telmerex.webservices.extension.ODataWritableEntryService;
import com.telmerex.webservices.extension.ODataWritableStreamEntryService;
import com.telmerex.webservices.odata.JAXBContextResolver;
import com.telmerex.webservices.odata.batching.response.BatchResponse;
import com.telmerex.webservices.odata.exceptions.ODataException;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.exceptions.ODataStorageException;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.ODataInputParser;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataBinaryContent;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.metadata.ODataMetaDataService;
import com.telmerex.webservices.odata.model.root.ODataService;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ODataWebserviceHandler
{

    private static final Logger LOG = LoggerFactory.getLogger(ODataWebserviceHandler.class);
    /**
     * Marker for the service root inside a request URL; handleODataEntity cuts the request URL
     * just after it to derive the base URL.
     */
    public static final String ODATA_SERVICE = "/odata.svc";
    public static final String ODATA_BATCH_ENDPOINT = "$batch";
    /**
     * Suffix addressing the raw stream of a media entry; the binary insert and update methods
     * strip it before parsing, so the stream service is looked up by the entity's own type.
     */
    public static final String ODATA_VALUE = "/$value";
    /**
     * Read once in init; if reading fails, init logs the error and continues with a null
     * configuration.
     */
    private static final String CONFIG_FILE = "cd_webservice_conf.xml";

    /**
     * Maps each service operation name to its extension. handleResourceRequest checks it before
     * any feed rendering, so a name here shadows an entity set of the same name. Filled only in
     * init, and shared by every instance.
     */
    private static final Map<String, ODataServiceOperation> serviceOperations = new HashMap<String, ODataServiceOperation>();
    /**
     * Maps an entity type name to the extension that inserts, updates and deletes entries given as
     * string data. Keys come from getType() and are matched against the resolved element type's
     * getName().
     */
    private static final Map<String, ODataWritableEntryService> writableEntryServices = new HashMap<String, ODataWritableEntryService>();
    /**
     * Same keying as the entry map, but used only by the binary insert and update methods, which
     * pass raw bytes.
     */
    private static final Map<String, ODataWritableStreamEntryService> writableStreamEntryServices = new HashMap<String, ODataWritableStreamEntryService>();
    /**
     * Value injected as $top when a feed request has none; null turns the default off. Set only in
     * init.
     */
    private static String DEFAULT_TOP;

    /**
     * Guards init so that ensureInitialized runs it once. It is set even when some loading step
     * failed, so failed steps are not retried later.
     */
    private static boolean INITIALIZED = false;
    /**
     * One claim gates every write in this class (insert, update, delete, binary or not), not only
     * POST. The claim store must hold it with a Boolean true value.
     */
    public static final URI POST_ALLOWED_CLAIM = URI.create("taf:claim:contentdelivery:webservice:post:allowed");

    /**
     * Runs init when the class loads, so the maps and DEFAULT_TOP are filled before any instance
     * handles a request.
     */
    static
    {
        ensureInitialized();
    }

    /**
     * Steps run in a fixed order: configuration, DEFAULT_TOP, the three extension loads, then the
     * JAXB context. Each step has its own try block, so one failure is logged and the later steps
     * still run.
     */
    private static void init()
    {
        LOG.trace("Initializing extensions.");

        Configuration configuration = null;
        try
        {
            XMLConfigurationReader cReader = new XMLConfigurationReader();
            configuration = cReader.readConfiguration(CONFIG_FILE);
        }
        catch (ConfigurationException e)
        {
            LOG.error("Error reading configuration '" + CONFIG_FILE + "', using Telmerex defaults.", e);
        }

        // A null configuration is passed straight through; the null argument is the fallback used
        // when no value is found.
        DEFAULT_TOP = ConfigurationHelper.getStringValue(configuration, "/Configuration/OData/DefaultTop", null);

        try
        {
            // On duplicate operation names the first extension loaded wins. Later ones are still
            // logged as "Adding" but are never stored.
            for (ODataServiceOperation srvOperation : ServiceExtensionLoader.load(ODataServiceOperation.class))
            {
                LOG.info("Adding OData service operation: {}.", srvOperation.getServiceOperation());
                if (!serviceOperations.containsKey(srvOperation.getServiceOperation()))
                {
                    serviceOperations.put(srvOperation.getServiceOperation(), srvOperation);
                }
            }
        }
        catch (ServiceExtensionException e)
        {
            LOG.error("An error occurred while loading ODataServiceOperation extensions.", e);
        }

        try
        {
            for (ODataWritableEntryService srvOperation : ServiceExtensionLoader.load(ODataWritableEntryService.class))
            {
                LOG.info("Adding OData writable entry service: {}.", srvOperation.getClass().getSimpleName());
                // The first service loaded for a type keeps it, so the load order decides which
                // extension handles that entity type.
                if (!writableEntryServices.containsKey(srvOperation.getType()))
                {
                    writableEntryServices.put(srvOperation.getType(), srvOperation);
                }
            }
        }
        catch (ServiceExtensionException e)
        {
            LOG.error("An error occurred while loading ODataWritableEntryService extensions.", e);
        }
        try
        {
            // Loaded the same way as the entry services, into a separate map, so one type can have
            // both a string-data service and a stream service.
            for (ODataWritableStreamEntryService srvOperation : ServiceExtensionLoader.load(ODataWritableStreamEntryService.class))
            {
                LOG.info("Adding OData writable entry service: {}.", srvOperation.getClass().getSimpleName());
                if (!writableStreamEntryServices.containsKey(srvOperation.getType()))
                {
                    writableStreamEntryServices.put(srvOperation.getType(), srvOperation);
                }
            }
        }
        catch (ServiceExtensionException e)
        {
            LOG.error("An error occurred while loading ODataWritableEntryService extensions.", e);
        }

        try
        {
            // A failure is only logged. INITIALIZED still becomes true, so the context is not
            // built again on a later call.
            JAXBContextResolver.initializeODataJAXBContext();
        }
        catch (JAXBException e)
        {
            LOG.error("Unable to initialize JAXBContext", e);

        }
        INITIALIZED = true;
    }

    /**
     * Public so callers can force loading before first use. After the first run it only logs and
     * returns.
     */
    public static void ensureInitialized()
    {
        LOG.trace("Checking if extensions must be initialized.");
        if (!INITIALIZED)
        {
            init();
        }
    }

    /**
     * Builds the service document from the base URL, as JSON when that media type is requested and
     * as JAXB XML otherwise. A marshalling failure is logged and leaves an empty body. No status
     * code is set here.
     */
    public ODataResponse rootService(ODataMediaType mediaType, String baseUrl)
    {
        LOG.debug("Requested root collections document");
        ODataService serviceDocument = RootServiceRenderer.getRootContent(baseUrl);
        String formattedDocument = "";

        if (mediaType == ODataMediaType.APPLICATION_JSON)
        {
            formattedDocument = ODataJsonTransformer.constructRootCollections(serviceDocument);
        }
        else
        {
            try
            {
                formattedDocument = JAXBUtil.marshalToString(serviceDocument);
            }
            catch (JAXBException e)
            {
                LOG.error("", e);
            }
        }
        return new ODataResponse(formattedDocument, mediaType);

    }

    /**
     * Looks up the resource path by exact match. If it names a registered service operation, that
     * extension produces the whole response. Otherwise the path is treated as a feed, an entry or
     * $metadata.
     */
    public ODataResponse handleResourceRequest(String resourcePath, ODataRequestContext requestContext)
    {
        if (serviceOperations.containsKey(resourcePath))
        {
            return serviceOperations.get(resourcePath).handleRequest(requestContext, requestContext.getAcceptMediaType());
        }

        return handleODataEntity(resourcePath, requestContext.getAcceptMediaType(), requestContext);
    }

    private ODataResponse handleODataEntity(String resourcePath, ODataMediaType mediaType, ODataRequestContext requestContext)
    {
        LOG.debug("Requested a OData feed/entry: {} with type: {}", resourcePath, mediaType);

        String requestUrl = requestContext.getRequestUrl();
        // The request URL must contain "/odata.svc", because indexOf gives -1 otherwise and
        // substring then throws. Example: "/ctx/odata.svc/Items(3)" gives the base
        // "/ctx/odata.svc/".
        String baseUrl = requestUrl.substring(0, requestUrl.indexOf(ODataWebserviceHandler.ODATA_SERVICE)) + ODataWebserviceHandler.ODATA_SERVICE + "/";

        LOG.trace("OData Request URL: " + requestUrl);
        LOG.trace("OData Base URL: " + baseUrl);
        LOG.trace("RequestContext: [{}]", requestContext);

        Object responseEntity;
        // Only the exact path "$metadata" selects the metadata document; it skips the default
        // $top, which applies only to feeds.
        if (resourcePath.equals("$metadata"))
        {
            responseEntity = RootServiceRenderer.getRootMetadataContent();
        }
        else
        {
            // Runs before rendering so the renderer's parameter map already holds the default
            // $top.
            setRequestParametersMapDefaults(requestContext);

            responseEntity = ODataFeedRenderer.renderODataFeed(resourcePath, requestContext.getRequestParams(), baseUrl, requestUrl,
                    mediaType);
        }
        // Always 200 here. The type of the rendered object decides how buildOdataResponse
        // serializes it.
        return buildOdataResponse(requestContext, HttpStatusCodes.OK.getCode(), null, responseEntity);
    }

    /**
     * Creates a media entry from raw bytes. Without the claim the answer is 403. Otherwise the
     * path is parsed and the type resolved; a type with no stream service gets 403, and a stored
     * entry gets 201 with its id as Location. Query, parsing and validation errors give 400;
     * storage and other OData errors give 500, each with the exception message in the error body.
     */
    public ODataResponse insertODataBinaryEntity(String resourcePath, byte[] data, ODataMediaType inputType, ODataRequestContext context)
    {
        if (hasMandatoryActionableClaim())
        {
            try
            {
                // Example: "Images(5)/$value" becomes "Images(5)" before parsing.
                if (resourcePath.endsWith(ODATA_VALUE))
                {
                    resourcePath = resourcePath.substring(0, resourcePath.length() - ODATA_VALUE.length());
                }
                final ODataInputElement inputElement = ODataInputParser.parse(resourcePath);
                // Property segments are skipped, so a path that ends in a property still resolves
                // to its owning element type.
                String elementName = getElementType(inputElement).getName();
                if (writableStreamEntryServices.containsKey(elementName))
                {
                    ODataEntry result = writableStreamEntryServices.get(elementName).insert(inputElement, context.getBaseUrl(), data, inputType);
                    // A null result from the service still yields 201, but with an empty Location
                    // and an empty body.
                    String locationString = result != null ? result.getId() : "";
                    final ODataResponse response = buildOdataResponse(context, HttpStatusCodes.CREATED.getCode(), locationString, result);
                    if (result != null)
                    {
                        // The entity id is recorded on the response only when there is a result.
                        response.setEntityId(result.getId());
                    }
                    return response;
                }
                else
                {
                    return buildOdataResponse(context, HttpStatusCodes.FORBIDDEN.getCode(), null, new ODataErrorResponse("", "Entity "
                            + elementName + " not writable."));
                }
            }
            catch (QueryException e)
            {
                LOG.error("Query exception while inserting an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
            catch (ODataStorageException e)
            {
                LOG.error("Storage exception while inserting an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.SERVER_ERROR.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
            catch (ODataParsingException e)
            {
                LOG.error("Parsing exception while inserting an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
            catch (ODataValidationException e)
            {
                LOG.error("Validation exception while updating an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
            catch (ODataException e)
            {
                LOG.error("OData exception while inserting an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.SERVER_ERROR.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
        }
        else
        {
            return buildOdataResponse(context, HttpStatusCodes.FORBIDDEN.getCode(), null,
                    new ODataErrorResponse("", "The appropriate post claim has not been set."));
        }
    }

    /**
     * Replaces a media entry's stream through the type's stream service and answers 204 with an
     * empty body. It uses the same claim check, /$value stripping and error-to-status mapping as
     * the binary insert.
     */
    public ODataResponse updateODataBinaryEntity(String resourcePath, byte[] data, ODataMediaType inputType, ODataRequestContext context)
    {
        if (hasMandatoryActionableClaim())
        {
            try
            {
                if (resourcePath.endsWith(ODATA_VALUE))
                {
                    resourcePath = resourcePath.substring(0, resourcePath.length() - ODATA_VALUE.length());
                }
                final ODataInputElement inputElement = ODataInputParser.parse(resourcePath);
                String elementName = getElementType(inputElement).getName();
                if (writableStreamEntryServices.containsKey(elementName))
                {
                    writableStreamEntryServices.get(elementName).update(inputElement, data, inputType);
                    return buildOdataResponse(context, HttpStatusCodes.NO_CONTENT.getCode(), null, null);
                }
                else
                {
                    return buildOdataResponse(context, HttpStatusCodes.FORBIDDEN.getCode(), null, new ODataErrorResponse("", "Entity "
                            + elementName + " not writable."));
                }
            }
            catch (QueryException e)
            {
                LOG.error("Query exception while updating an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
            catch (ODataStorageException e)
            {
                LOG.error("Storage exception while updating an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.SERVER_ERROR.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
            catch (ODataParsingException e)
            {
                LOG.error("Parsing exception while updating an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
            catch (ODataValidationException e)
            {
                LOG.error("Validation exception while updating an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
            catch (ODataException e)
            {
                LOG.error("OData exception while updating an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.SERVER_ERROR.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
        }
        else
        {
            return buildOdataResponse(context, HttpStatusCodes.FORBIDDEN.getCode(), null,
                    new ODataErrorResponse("", "The appropriate update claim has not been set."));
        }
    }

    /**
     * Inserts an entry from string data through the entry service map; /$value is not stripped
     * here. Success is 201 with Location set to the new entry's id, or to an empty string when the
     * service returns null. The claim check and error mapping match the binary insert.
     */
    public ODataResponse insertODataEntity(String resourcePath, String data, ODataMediaType inputType, ODataRequestContext context)
    {
        if (hasMandatoryActionableClaim())
        {
            try
            {
                final ODataInputElement inputElement = ODataInputParser.parse(resourcePath);
                String elementName = getElementType(inputElement).getName();
                if (writableEntryServices.containsKey(elementName))
                {
                    ODataEntry result = writableEntryServices.get(elementName).insert(inputElement, context.getBaseUrl(), data, inputType);
                    String locationString = result != null ? result.getId() : "";
                    final ODataResponse response = buildOdataResponse(context, HttpStatusCodes.CREATED.getCode(), locationString, result);
                    if (result != null)
                    {
                        response.setEntityId(result.getId());
                    }
                    return response;
                }
                else
                {
                    return buildOdataResponse(context, HttpStatusCodes.FORBIDDEN.getCode(), null, new ODataErrorResponse("", "Entity "
                            + elementName + " not writable."));
                }
            }
            catch (QueryException e)
            {
                LOG.error("Query exception while inserting an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
            catch (ODataStorageException e)
            {
                LOG.error("Storage exception while inserting an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.SERVER_ERROR.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
            catch (ODataParsingException e)
            {
                LOG.error("Parsing exception while inserting an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
            catch (ODataValidationException e)
            {
                LOG.error("Validation exception while updating an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
            catch (ODataException e)
            {
                LOG.error("OData exception while inserting an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.SERVER_ERROR.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
        }
        else
        {
            return buildOdataResponse(context, HttpStatusCodes.FORBIDDEN.getCode(), null,
                    new ODataErrorResponse("", "The appropriate post claim has not been set."));
        }
    }

    /**
     * A new batch handler is made for each call and given this instance, so each part of the batch
     * can be run through this handler's own methods. The result is then serialized in the
     * request's input media type.
     */
    public ODataResponse handleBatch(String data, ODataMediaType inputType, ODataRequestContext context)
    {
        ODataBatchHandler batchHandler = new ODataBatchHandler();
        BatchResponse batchResponse = batchHandler.handleBatch(data, inputType,context,this);

        ODataBatchResponse oDataBatchResponse = ODataBatchResponseBuilder.buildOdataBatchResponse(batchResponse, inputType);
        LOG.debug("Batch response: " + oDataBatchResponse.getResponseContent());
        return oDataBatchResponse;
    }

    /**
     * Package-private lookup used outside this class; returns null when no entry service is
     * registered for the type name.
     */
    static ODataWritableEntryService getWritableEntryService(String type)
    {
        return writableEntryServices.get(type);
    }

    /**
     * Updates an entry from string data and answers 204 with no body. A type without an entry
     * service gets 403, and errors map to 400 or 500 as in the insert methods.
     */
    public ODataResponse updateODataEntity(String resourcePath, String data, ODataMediaType inputType, ODataRequestContext context)
    {
        if (hasMandatoryActionableClaim())
        {
            try
            {
                final ODataInputElement inputElement = ODataInputParser.parse(resourcePath);
                String elementName = getElementType(inputElement).getName();
                if (writableEntryServices.containsKey(elementName))
                {
                    writableEntryServices.get(elementName).update(inputElement, data, inputType);
                    return buildOdataResponse(context, HttpStatusCodes.NO_CONTENT.getCode(), null, null);
                }
                else
                {
                    return buildOdataResponse(context, HttpStatusCodes.FORBIDDEN.getCode(), null, new ODataErrorResponse("", "Entity "
                            + elementName + " not writable."));
                }
            }
            catch (QueryException e)
            {
                LOG.error("Query exception while updating an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
            catch (ODataStorageException e)
            {
                LOG.error("Storage exception while updating an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.SERVER_ERROR.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
            catch (ODataParsingException e)
            {
                LOG.error("Parsing exception while updating an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
            catch (ODataValidationException e)
            {
                LOG.error("Validation exception while updating an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
            catch (ODataException e)
            {
                LOG.error("OData exception while updating an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.SERVER_ERROR.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
        }
        else
        {
            return buildOdataResponse(context, HttpStatusCodes.FORBIDDEN.getCode(), null,
                    new ODataErrorResponse("", "The appropriate update claim has not been set."));
        }
    }

    /**
     * Deletes through the entry service for the resolved type and answers 200 with an empty body,
     * not 204. Unlike the other write methods, ODataParsingException has no catch of its own here.
     */
    public ODataResponse deleteODataEntity(String resourcePath, ODataMediaType inputType, ODataRequestContext context)
    {
        if (hasMandatoryActionableClaim())
        {
            try
            {
                final ODataInputElement inputElement = ODataInputParser.parse(resourcePath);
                String elementName = getElementType(inputElement).getName();
                if (writableEntryServices.containsKey(elementName))
                {
                    writableEntryServices.get(elementName).delete(inputElement);
                    return buildOdataResponse(context, HttpStatusCodes.OK.getCode(), null, null);
                }
                else
                {
                    return buildOdataResponse(context, HttpStatusCodes.FORBIDDEN.getCode(), null, new ODataErrorResponse("", "Entity "
                            + elementName + " not writable."));
                }
            }
            catch (QueryException e)
            {
                LOG.error("Query exception while deleting an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
            catch (ODataStorageException e)
            {
                LOG.error("Storage exception while updating an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.SERVER_ERROR.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
            catch (ODataValidationException e)
            {
                LOG.error("Validation exception while updating an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
            catch (ODataException e)
            {
                LOG.error("OData exception while updating an entity.", e);
                return buildOdataResponse(context, HttpStatusCodes.SERVER_ERROR.getCode(), null, new ODataErrorResponse("", e.getMessage()));
            }
        }
        else
        {
            return buildOdataResponse(context, HttpStatusCodes.FORBIDDEN.getCode(), null,
                    new ODataErrorResponse("", "The appropriate delete claim has not been set."));
        }
    }

    /**
     * Picks the serialization from the entity's runtime type, in this order. Binary content is
     * sent as bytes under its own media type, whatever the Accept type. Metadata is always
     * marshalled to XML. Other model objects become JSON or XML according to the Accept type. Any
     * other entity is cast to String. A null entity gives an empty string body with the Accept
     * media type.
     */
    private ODataResponse buildOdataResponse(ODataRequestContext context, int statusCode, String location, Object entity)
    {
        ODataResponse response = null;
        if (entity != null)
        {
            if (entity instanceof ODataBinaryContent)
            {
                final byte[] responseBinaryContent = ((ODataBinaryContent) entity).getContent();
                response = buildOdataResponse(((ODataBinaryContent) entity).getType(), statusCode, location, responseBinaryContent);
            }
            else
            {
                if (entity instanceof ODataMetaDataService)
                {
                    // The metadata document is always XML, even though the response is labeled
                    // with the requested Accept media type.
                    response = buildOdataResponse(context.getAcceptMediaType(), statusCode, location, buildXMLEntityResponse(entity));
                }
                else
                {
                    if (entity instanceof ODataBase)
                    {
                        if (context.getAcceptMediaType() == ODataMediaType.APPLICATION_JSON)
                        {
                            // The JSON form is given the context's base URL, which the transformer
                            // receives alongside the entity.
                            response = buildOdataResponse(context.getAcceptMediaType(), statusCode, location,
                                    ODataJsonTransformer.transformJSon(context.getBaseUrl(), (ODataBase) entity));
                        }
                        else
                        {
                            response = buildOdataResponse(context.getAcceptMediaType(), statusCode, location,
                                    buildXMLEntityResponse((ODataBase) entity));
                        }
                    }
                    else
                    {
                        // Any entity reaching this branch must be a String, or the cast throws
                        // ClassCastException.
                        response = buildOdataResponse(context.getAcceptMediaType(), statusCode, location, (String) entity);
                    }
                }
            }
        }
        else
        {
            response = buildOdataResponse(context.getAcceptMediaType(), statusCode, location, "");
        }
        return response;
    }

    /**
     * Text overload: wraps the string body with its media type, then sets status and Location. A
     * null location is stored as given.
     */
    private ODataResponse buildOdataResponse(ODataMediaType type, int statusCode, String location, String entityContents)
    {
        ODataResponse response = new ODataResponse(entityContents, type);
        response.setStatusCode(statusCode);
        response.setLocation(location);
        return response;
    }

    /**
     * Binary overload with the same steps as the text one, used only for ODataBinaryContent.
     */
    private ODataResponse buildOdataResponse(ODataMediaType type, int statusCode, String location, byte[] entityContents)
    {
        ODataResponse response = new ODataResponse(entityContents, type);
        response.setStatusCode(statusCode);
        response.setLocation(location);
        return response;

    }

    /**
     * On failure this returns the error message as the body instead of throwing, so the caller's
     * status code, for example 200, still applies to that text.
     */
    private String buildXMLEntityResponse(Object entity)
    {
        try
        {
            return JAXBUtil.marshalToString(entity);
        }
        catch (JAXBException e)
        {
            String message = "Unable to marshal OData XML Response" + e.getMessage();
            LOG.error(message, e);
            return message;
        }

    }

    /**
     * An explicit $top from the client always wins. Example: with DefaultTop "25" and no $top in
     * the request, $top=25 is added; with $top=5 present, nothing changes.
     */
    private static void setRequestParametersMapDefaults(ODataRequestContext context)
    {
        if (!context.containsParam("$top") && DEFAULT_TOP != null)
        {
            LOG.debug("Setting $top to {}", DEFAULT_TOP);
            context.addRequestParam("$top", DEFAULT_TOP);
        }
    }

    /**
     * Follows the chained elements while the current one is a property and returns the type of the
     * first element that is not. The chain must reach such an element.
     */
    private static ODataInputElementType getElementType(final ODataInputElement inputElement)
    {
        ODataInputElement lastResolveEntry = inputElement;
        while (ODataInputElementType.ODATA_PROPERTY.equals(lastResolveEntry.getType()))
        {
            lastResolveEntry = lastResolveEntry.getChainedElement();
        }
        return lastResolveEntry.getType();
    }

    /**
     * Returns false when there is no current claim store or the claim is absent. Otherwise the
     * stored value is cast to Boolean and unboxed, so it must be a non-null Boolean, and only true
     * allows the write.
     */
    private boolean hasMandatoryActionableClaim()
    {
        final ClaimStore currentClaimStore = WebContext.getCurrentClaimStore();
        if (currentClaimStore != null)
        {
            return currentClaimStore.contains(POST_ALLOWED_CLAIM) && (Boolean) currentClaimStore.get(POST_ALLOWED_CLAIM);
        }
        return false;
    }

}
