/*
 * Serves OData requests under the /odata.svc path: reads return the service root, the metadata
 * document or rendered feeds, and writes insert, update or delete entries and binary streams
 * through extensions looked up by entity name. Each write first checks a Boolean claim in the
 * current web claim store, parses the resource path, resolves the target type past any property
 * segments and refuses names with no matching writable extension. Writes run inside a thread-local
 * transaction that is started only when none exists, and only the call that started it commits it
 * on success or rolls it back on failure, so nested calls on one thread share it. Entity and error
 * results pass through one response builder that picks JSON, XML, plain string or binary output
 * from the entity's class and the accepted media type. A default $top value is read once from the
 * webservice configuration file when the class loads.
 */
package com.telmerex.webservices.odata.input.handler;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.web.WebContext;
import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.transaction.TransactionLog;
import com.telmerex.storage.transaction.TransactionSource;
import com.telmerex.util.HttpStatusCodes;
import com.telmerex.util.JAXBUtil;
import com.telmerex.webservices.QueryException;
import com.telmerex.webservices.extension.WebserviceExtensionType;
import com.telmerex.webservices.odata.ODataWebserviceExtensionManager;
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
import java.util.UUID;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ODataWebserviceHandler
{
    /**
     * Declared above the static block so it is already set when init() logs during class
     * initialization; Java runs static initializers in source order, so moving it below the block
     * would leave it null while init() runs.
     */
    private static final Logger LOG = LoggerFactory.getLogger ( ODataWebserviceHandler.class );

    /**
     * Marker that handleODataEntity searches for in the request URL to cut out the service base
     * URL.
     */
    public static final String ODATA_SERVICE = "/odata.svc";

    public static final String ODATA_BATCH_ENDPOINT = "$batch";

    /**
     * Suffix that addresses an entry's raw stream; the binary insert and update methods strip it
     * so the parser sees only the entry path.
     */
    public static final String ODATA_VALUE = "/$value";

    /**
     * Claim checked by hasMandatoryActionableClaim before every insert, update, delete and batch;
     * the stored value must be a Boolean true for the write to proceed.
     */
    public static final URI POST_ALLOWED_CLAIM = URI.create( "taf:claim:contentdelivery:webservice:post:allowed" );

    /**
     * Runs init() while the class loads, so DEFAULT_TOP is set before any handler instance exists.
     * CONFIG_FILE is a compile-time constant, so it is already usable here even though it is
     * declared below this block.
     */
    static
    {
        init();
    }

    private static final String CONFIG_FILE = "cd_webservice_conf.xml";

    /**
     * Written by init() from the static block above. It has no initializer of its own; adding one,
     * even "= null", would run after the block and overwrite the configured value. It stays null
     * when the setting is absent, which turns the $top default off.
     */
    private static String DEFAULT_TOP;

    /**
     * Registry of extensions keyed by extension type and name; service operation dispatch and
     * every write's routing go through it.
     */
    private ODataWebserviceExtensionManager extensionManager = ODataWebserviceExtensionManager.getInstance();

    private static void init()
    {
        LOG.trace( "Initializing extensions." );
        // Left null when reading fails, so the lookup below still runs, with a null configuration
        // and a null fallback.
        Configuration configuration = null;
        try
        {
            configuration = new XMLConfigurationReader().readConfiguration( CONFIG_FILE );
        }
        catch ( ConfigurationException e )
        {
            LOG.error( "Error reading configuration '" + CONFIG_FILE + "', using Telmerex defaults.", e );
        }
        DEFAULT_TOP = ConfigurationHelper.getStringValue( configuration, "/Configuration/OData/DefaultTop", null );
    }

    /**
     * Builds the service root document for baseUrl, rendered as JSON only for APPLICATION_JSON and
     * as JAXB-marshalled XML for every other media type.
     */
    public ODataResponse rootService( ODataMediaType mediaType, final String baseUrl )
    {
        LOG.debug( "Requested root collections document" );
        final ODataService serviceDocument = RootServiceRenderer.getRootContent( baseUrl );

        // Stays empty if XML marshalling fails below, so the caller receives an empty body instead
        // of an exception.
        String formattedDocument = "";

        if ( mediaType == ODataMediaType.APPLICATION_JSON )
        {
            formattedDocument = ODataJsonTransformer.constructRootCollections( serviceDocument );
        }
        else
        {
            try
            {
                formattedDocument = JAXBUtil.marshalToString( serviceDocument );


            }
            catch ( JAXBException e )
            {
                LOG.error( "", e );
            }
        }
        ODataResponse response = new ODataResponse( formattedDocument, mediaType );
        return response;
    }

    /**
     * A service operation registered under the exact resource path takes precedence; every other
     * path, including $metadata, falls through to the feed and entry renderer.
     */
    public ODataResponse handleResourceRequest( String resourcePath, ODataRequestContext requestContext )
    {
        //Service operations handling
        if ( extensionManager.isExtensionPresent( WebserviceExtensionType.ServiceOperation, resourcePath ) )
        {
            // The operation receives the whole request context and the accepted media type and
            // builds its own response; no claim check or transaction handling is done on this
            // path.
            return extensionManager.getServiceOperation( resourcePath )
                    .handleRequest( requestContext, requestContext.getAcceptMediaType() );
        }
        //Entity feed and documents handling.
        return handleODataEntity( resourcePath, requestContext.getAcceptMediaType(), requestContext );

    }

    /**
     * Read path for the metadata document and for feeds or entries; answers 200 with a body whose
     * format follows the entity's class and the accepted media type.
     */
    private ODataResponse handleODataEntity( String resourcePath, ODataMediaType mediaType,
            ODataRequestContext requestContext )
    {
        Object entity = null;
        final ODataResponse response;
        LOG.debug( "Requested a OData feed/entry: {} with type: {}", resourcePath, mediaType );

        final String requestUrl = requestContext.getRequestUrl();

        // Keeps everything up to and including the service marker, plus a slash: a request URL
        // "/ctx/odata.svc/Items?$top=5" gives "/ctx/odata.svc/". The request URL must contain
        // "/odata.svc"; otherwise indexOf returns -1 and substring throws.
        final String baseUrl = requestUrl.substring( 0, requestUrl.indexOf( ODATA_SERVICE ) ) + ODATA_SERVICE + "/";

        LOG.trace( "OData Request URL: {}", requestUrl );
        LOG.trace( "OData Base URL: {}", baseUrl );

        LOG.trace( "RequestContext: [{}]", requestContext );

        // The metadata document bypasses both the $top default and the feed renderer.
        if ( resourcePath.equals( "$metadata" ) )
        {
            entity = RootServiceRenderer.getRootMetadataContent();
        }
        else
        {
            // Defaults go into the context's own parameter map before rendering, so the renderer
            // sees the configured $top when the client sent none.
            setRequestParametersMapDefaults( requestContext );
            entity =
                    ODataFeedRenderer.renderODataFeed( resourcePath, requestContext.getRequestParams(), baseUrl, requestUrl,
                            mediaType );
        }
        // The status is 200 for both metadata and feeds; location is null because nothing was
        // created.
        response =
                buildOdataResponse( requestContext, HttpStatusCodes.OK.getCode(), null, entity );
        return response;
    }

    /**
     * Creates an entry from a raw binary payload: checks the claim, strips a trailing /$value,
     * resolves the target type and passes the bytes to that type's stream service, answering 201
     * with the new entry's id as Location.
     */
    public ODataResponse insertODataBinaryEntity( String resourcePath, byte[] data, ODataMediaType inputType,
            ODataRequestContext context )
    {
        ODataResponse resourceResponse;
        if ( hasMandatoryActionableClaim() )
        {
            // Records whether this call started the thread's transaction; only then does it commit
            // or roll back, leaving an outer transaction to whoever opened it.
            boolean newTransactionCreated = false;
            try
            {
                // For example "Binaries(3)/$value" (18 characters) loses its last 7 and becomes
                // "Binaries(3)" before parsing.
                if ( resourcePath.endsWith( ODATA_VALUE ) )
                {
                    resourcePath = resourcePath.substring( 0, resourcePath.length() - ODATA_VALUE.length() );
                }
                ODataInputElement element = ODataInputParser.parse( resourcePath );
                // Property segments are skipped, so the name is that of the first non-property
                // element in the parsed chain.
                String name = getElementType( element ).getName();
                // Only names registered as WritableService extensions reach the stream service
                // below; any other name is refused with 403.
                if ( extensionManager.isExtensionPresent( WebserviceExtensionType.WritableService, name ) )
                {
                    // Started only after the writable check, so a refused request never opens a
                    // transaction.
                    newTransactionCreated = ensureTransaction();
                    // Receives the parsed element, the context's base URL, the raw bytes and the
                    // declared input media type.
                    ODataEntry result = extensionManager.getStreamService( name )
                            .insert( element, context.getBaseUrl(), data, inputType );
                    // The commit runs before the response is built; if it throws
                    // ODataStorageException, the catch below rolls back and answers 500 instead of
                    // 201.
                    if ( newTransactionCreated )
                    {
                        commitTransaction();
                    }
                    // A null result still gives 201, with an empty Location and entity id and,
                    // through buildOdataResponse, an empty body.
                    final String locationString = result != null ? result.getId() : "";
                    resourceResponse =
                            buildOdataResponse( context, HttpStatusCodes.CREATED.getCode(), locationString, result );
                    resourceResponse.setEntityId( locationString );
                }
                else
                {
                    resourceResponse = buildOdataResponse( context, HttpStatusCodes.FORBIDDEN.getCode(), null,
                            new ODataErrorResponse( "",
                                    "Entity " + name + " not writable." ) );
                }
            }
            catch ( QueryException e )
            {
                // Query errors map to 400 with the exception message as the error text.
                LOG.error( "Query exception while inserting an entity.", e );
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.BAD_REQUEST.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
            catch ( ODataStorageException e )
            {
                // Storage failures map to 500. If starting the transaction is what failed, the
                // flag is still false because the assignment never completed, so no rollback is
                // attempted.
                LOG.error( "Storage exception while inserting an entity.", e );
                if ( newTransactionCreated )
                {
                    rollbackTransaction();
                }
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.SERVER_ERROR.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
            catch ( ODataParsingException e )
            {
                // Parsing failures map to 400 after rolling back a transaction this call opened.
                LOG.error( "Parsing exception while inserting an entity.", e );
                if ( newTransactionCreated )
                {
                    rollbackTransaction();
                }
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.BAD_REQUEST.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
            catch ( ODataValidationException e )
            {
                // Validation failures also map to 400.
                LOG.error( "Validation exception while updating an entity.", e );
                if ( newTransactionCreated )
                {
                    rollbackTransaction();
                }
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.BAD_REQUEST.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
            catch ( ODataException e )
            {
                // Any ODataException not matched by the catches above maps to 500.
                LOG.error( "OData exception while inserting an entity.", e );
                if ( newTransactionCreated )
                {
                    rollbackTransaction();
                }
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.SERVER_ERROR.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
        }
        else
        {
            // Without the claim nothing is parsed or written, and the request gets 403.
            resourceResponse = buildOdataResponse( context, HttpStatusCodes.FORBIDDEN.getCode(), null,
                    new ODataErrorResponse( "", "The appropriate post claim has not been set." ) );
        }
        return resourceResponse;
    }

    /**
     * Replaces a binary stream: the same steps as the binary insert, but gated on a
     * WritableStreamService extension and answering 204 with no body.
     */
    public ODataResponse updateODataBinaryEntity( String resourcePath, byte[] data, ODataMediaType inputType,
            ODataRequestContext context )
    {
        ODataResponse resourceResponse;
        if ( hasMandatoryActionableClaim() )
        {
            boolean newTransactionCreated = false;
            try
            {
                if ( resourcePath.endsWith( ODATA_VALUE ) )
                {
                    resourcePath = resourcePath.substring( 0, resourcePath.length() - ODATA_VALUE.length() );
                }
                ODataInputElement element = ODataInputParser.parse( resourcePath );
                String name = getElementType( element ).getName();
                // Names without a WritableStreamService extension get 403 before any transaction
                // starts.
                if ( extensionManager.isExtensionPresent( WebserviceExtensionType.WritableStreamService, name ) )
                {
                    newTransactionCreated = ensureTransaction();
                    extensionManager.getStreamService( name )
                            .update( element, data, inputType );
                    if ( newTransactionCreated )
                    {
                        commitTransaction();
                    }
                    // A null entity makes buildOdataResponse send an empty string body in the
                    // accepted media type.
                    resourceResponse =
                            buildOdataResponse( context, HttpStatusCodes.NO_CONTENT.getCode(), null, null );
                }
                else
                {
                    resourceResponse = buildOdataResponse( context, HttpStatusCodes.FORBIDDEN.getCode(), null,
                            new ODataErrorResponse( "",
                                                    "Entity " + name + " not writable." ) );
                }
            }
            catch ( QueryException e )
            {
                LOG.error( "Query exception while updating an entity.", e );
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.BAD_REQUEST.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
            catch ( ODataStorageException e )
            {
                LOG.error( "Storage exception while updating an entity.", e );
                if ( newTransactionCreated )
                {
                    rollbackTransaction();
                }
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.SERVER_ERROR.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
            catch ( ODataParsingException e )
            {
                LOG.error( "Parsing exception while updating an entity.", e );
                if ( newTransactionCreated )
                {
                    rollbackTransaction();
                }
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.BAD_REQUEST.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
            catch ( ODataValidationException e )
            {
                LOG.error( "Validation exception while updating an entity.", e );
                if ( newTransactionCreated )
                {
                    rollbackTransaction();
                }
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.BAD_REQUEST.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
            catch ( ODataException e )
            {
                LOG.error( "OData exception while updating an entity.", e );
                if ( newTransactionCreated )
                {
                    rollbackTransaction();
                }
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.SERVER_ERROR.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
        }
        else
        {
            resourceResponse = buildOdataResponse( context, HttpStatusCodes.FORBIDDEN.getCode(), null,
                    new ODataErrorResponse( "", "The appropriate update claim has not been set." ) );
        }
        return resourceResponse;
    }

    /**
     * Creates an entry from a text payload through the type's writable entry service; outcomes
     * match the binary insert: 201 with Location, 403, 400 or 500.
     */
    public ODataResponse insertODataEntity( String resourcePath, String data, ODataMediaType inputType,
            ODataRequestContext context )
    {
        ODataResponse resourceResponse;
        if ( hasMandatoryActionableClaim() )
        {
            boolean newTransactionCreated = false;
            try
            {
                ODataInputElement element = ODataInputParser.parse( resourcePath );
                String name = getElementType( element ).getName();
                if ( extensionManager.isExtensionPresent( WebserviceExtensionType.WritableService, name ) )
                {
                    newTransactionCreated = ensureTransaction();
                    // The service receives the parsed element, the context's base URL, the text
                    // payload and its media type, and returns the created entry or null.
                    ODataEntry result = extensionManager.getWritableEntryService( name )
                            .insert( element, context.getBaseUrl(), data, inputType );
                    if ( newTransactionCreated )
                    {
                        commitTransaction();
                    }
                    final String locationString = result != null ? result.getId() : "";
                    resourceResponse =
                            buildOdataResponse( context, HttpStatusCodes.CREATED.getCode(), locationString, result );
                    resourceResponse.setEntityId( locationString );
                }
                else
                {
                    resourceResponse = buildOdataResponse( context, HttpStatusCodes.FORBIDDEN.getCode(), null,
                            new ODataErrorResponse( "",
                                                    "Entity " + name + " not writable." ) );
                }
            }
            catch ( QueryException e )
            {
                LOG.error( "Query exception while inserting an entity.", e );
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.BAD_REQUEST.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
            catch ( ODataStorageException e )
            {
                LOG.error( "Storage exception while inserting an entity.", e );
                if ( newTransactionCreated )
                {
                    rollbackTransaction();
                }
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.SERVER_ERROR.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
            catch ( ODataParsingException e )
            {
                LOG.error( "Parsing exception while inserting an entity.", e );
                if ( newTransactionCreated )
                {
                    rollbackTransaction();
                }
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.BAD_REQUEST.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
            catch ( ODataValidationException e )
            {
                LOG.error( "Validation exception while updating an entity.", e );
                if ( newTransactionCreated )
                {
                    rollbackTransaction();
                }
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.BAD_REQUEST.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
            catch ( ODataException e )
            {
                LOG.error( "OData exception while inserting an entity.", e );
                if ( newTransactionCreated )
                {
                    rollbackTransaction();
                }
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.SERVER_ERROR.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
        }
        else
        {
            resourceResponse = buildOdataResponse( context, HttpStatusCodes.FORBIDDEN.getCode(), null,
                    new ODataErrorResponse( "", "The appropriate post claim has not been set." ) );
        }
        return resourceResponse;
    }

    /**
     * Hands the whole batch body to a new ODataBatchHandler together with this handler, then
     * converts the collected BatchResponse into the batch wire format for inputType. No
     * transaction is opened here.
     */
    public ODataResponse handleBatch( String data, ODataMediaType inputType, ODataRequestContext context )
    {
        ODataResponse batchResponse;
        if ( hasMandatoryActionableClaim() )
        {
            ODataBatchHandler batchHandler = new ODataBatchHandler();
            final BatchResponse response = batchHandler.handleBatch( data, inputType, context, this );

            ODataBatchResponse oDataBatchResponse =
                    ODataBatchResponseBuilder.buildOdataBatchResponse( response, inputType );
            LOG.debug( "Batch response: " + oDataBatchResponse.getResponseContent() );

            batchResponse = oDataBatchResponse;
        }
        else
        {
            // Without the claim no part of the batch is processed.
            batchResponse = buildOdataResponse( context, HttpStatusCodes.FORBIDDEN.getCode(), null,
                    new ODataErrorResponse( "", "The appropriate post claim has not been set." ) );
        }
        return batchResponse;
    }

    /**
     * Updates an entry from a text payload through the writable entry service; success answers 204
     * with no body.
     */
    public ODataResponse updateODataEntity( String resourcePath, String data, ODataMediaType inputType,
            ODataRequestContext context )
    {
        ODataResponse resourceResponse;
        if ( hasMandatoryActionableClaim() )
        {
            boolean newTransactionCreated = false;
            try
            {
                ODataInputElement element = ODataInputParser.parse( resourcePath );
                String name = getElementType( element ).getName();
                // Same WritableService gate as the text insert; refused names get 403 before any
                // transaction starts.
                if ( extensionManager.isExtensionPresent( WebserviceExtensionType.WritableService, name ) )
                {
                    newTransactionCreated = ensureTransaction();
                    extensionManager.getWritableEntryService( name )
                            .update( element, data, inputType );
                    if ( newTransactionCreated )
                    {
                        commitTransaction();
                    }
                    resourceResponse =
                            buildOdataResponse( context, HttpStatusCodes.NO_CONTENT.getCode(), null, null );
                }
                else
                {
                    resourceResponse = buildOdataResponse( context, HttpStatusCodes.FORBIDDEN.getCode(), null,
                            new ODataErrorResponse( "",
                                    "Entity " + name + " not writable." ) );
                }
            }
            catch ( QueryException e )
            {
                LOG.error( "Query exception while updating an entity.", e );
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.BAD_REQUEST.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
            catch ( ODataStorageException e )
            {
                LOG.error( "Storage exception while updating an entity.", e );
                if ( newTransactionCreated )
                {
                    rollbackTransaction();
                }
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.SERVER_ERROR.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
            catch ( ODataParsingException e )
            {
                LOG.error( "Parsing exception while updating an entity.", e );
                if ( newTransactionCreated )
                {
                    rollbackTransaction();
                }
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.BAD_REQUEST.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
            catch ( ODataValidationException e )
            {
                LOG.error( "Validation exception while updating an entity.", e );
                if ( newTransactionCreated )
                {
                    rollbackTransaction();
                }
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.BAD_REQUEST.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
            catch ( ODataException e )
            {
                LOG.error( "OData exception while updating an entity.", e );
                if ( newTransactionCreated )
                {
                    rollbackTransaction();
                }
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.SERVER_ERROR.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
        }
        else
        {
            resourceResponse = buildOdataResponse( context, HttpStatusCodes.FORBIDDEN.getCode(), null,
                    new ODataErrorResponse( "", "The appropriate update claim has not been set." ) );
        }
        return resourceResponse;
    }

    /**
     * Deletes the addressed entry through the writable entry service; success answers 200 with an
     * empty body.
     */
    public ODataResponse deleteODataEntity( String resourcePath, ODataMediaType inputType, ODataRequestContext context )
    {
        ODataResponse resourceResponse;
        if ( hasMandatoryActionableClaim() )
        {
            boolean newTransactionCreated = false;
            try
            {
                ODataInputElement element = ODataInputParser.parse( resourcePath );
                String name = getElementType( element ).getName();
                // Deletion is gated on the same WritableService extension as insert and update.
                if ( extensionManager.isExtensionPresent( WebserviceExtensionType.WritableService, name ) )
                {
                    newTransactionCreated = ensureTransaction();
                    extensionManager.getWritableEntryService( name )
                            .delete( element );
                    if ( newTransactionCreated )
                    {
                        commitTransaction();
                    }
                    resourceResponse =
                            buildOdataResponse( context, HttpStatusCodes.OK.getCode(), null, null );
                }
                else
                {
                    resourceResponse = buildOdataResponse( context, HttpStatusCodes.FORBIDDEN.getCode(), null,
                            new ODataErrorResponse( "",
                                                    "Entity " + name + " not writable." ) );
                }
            }
            catch ( QueryException e )
            {
                LOG.error( "Query exception while deleting an entity.", e );
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.BAD_REQUEST.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
            catch ( ODataStorageException e )
            {
                LOG.error( "Storage exception while updating an entity.", e );
                if ( newTransactionCreated )
                {
                    rollbackTransaction();
                }
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.SERVER_ERROR.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
            catch ( ODataValidationException e )
            {
                LOG.error( "Validation exception while updating an entity.", e );
                if ( newTransactionCreated )
                {
                    rollbackTransaction();
                }
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.BAD_REQUEST.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
            catch ( ODataException e )
            {
                LOG.error( "OData exception while updating an entity.", e );
                if ( newTransactionCreated )
                {
                    rollbackTransaction();
                }
                resourceResponse = buildOdataResponse( context, HttpStatusCodes.SERVER_ERROR.getCode(), null,
                        new ODataErrorResponse( "", e.getMessage() ) );
            }
        }
        else
        {
            resourceResponse = buildOdataResponse( context, HttpStatusCodes.FORBIDDEN.getCode(), null,
                    new ODataErrorResponse( "", "The appropriate delete claim has not been set." ) );
        }
        return resourceResponse;
    }

    //private

    /**
     * builds an odata response. If the media type is JSON converts the OdataBase object to JSON
     *
     * @param context    context
     * @param statusCode status code of response
     * @param location   the location of the entity
     * @param entity     entity
     * @return the OData response
     */
    private ODataResponse buildOdataResponse( ODataRequestContext context, int statusCode, final String location,
            final Object entity )
    {
        // Chooses the body format from the entity's runtime class; the branches are tested in
        // order, so a class matching several takes the first.
        ODataResponse response = null;
        if ( entity != null )
        {
            // Binary content is tested first and keeps its own media type, ignoring the accepted
            // one.
            if ( entity instanceof ODataBinaryContent )
            {
                byte[] responseBinaryContent = ( (ODataBinaryContent) entity ).getContent();
                response = buildOdataResponse( ( (ODataBinaryContent) entity ).getType(), statusCode, location,
                        responseBinaryContent );
            }
            else if ( entity instanceof ODataMetaDataService )
            {
                // Metadata is tested before the general ODataBase branch, so it is marshalled to
                // XML whatever media type was accepted.
                response =
                        buildOdataResponse( context.getAcceptMediaType(), statusCode, location,
                                buildXMLEntityResponse( entity ) );
            }
            else if ( entity instanceof ODataBase )
            {
                // Other OData model objects become JSON only for an exact APPLICATION_JSON match,
                // using the context's base URL; every other accepted type gets XML.
                if ( context.getAcceptMediaType() == ODataMediaType.APPLICATION_JSON )
                {
                    response = buildOdataResponse( context.getAcceptMediaType(), statusCode, location,
                            ODataJsonTransformer.transformJSon( context.getBaseUrl(), (ODataBase) entity ) );
                }
                else
                {
                    response =
                            buildOdataResponse( context.getAcceptMediaType(), statusCode, location,
                                    buildXMLEntityResponse( entity ) );
                }
            }
            else
            {
                // Anything else must already be a String; an object of any other class fails this
                // cast with ClassCastException.
                response =
                        buildOdataResponse( context.getAcceptMediaType(), statusCode, location, (String) entity );
            }
        }
        else
        {
            // A null entity yields an empty string body, as used by update and delete on success.
            response = buildOdataResponse( context.getAcceptMediaType(), statusCode, location, "" );
        }
        return response;
    }

    /**
     * Leaf builder shared by the entity paths: puts body and media type into a new response, then
     * the status and Location; a null location leaves the Location unset as far as this code is
     * concerned.
     */
    private ODataResponse buildOdataResponse( ODataMediaType type, int statusCode, String location,
            String entityContents )
    {
        ODataResponse response = new ODataResponse( entityContents, type );
        response.setStatusCode( statusCode );
        response.setLocation( location );
        return response;
    }

    /**
     * Same as the String overload, for byte bodies from ODataBinaryContent.
     */
    private ODataResponse buildOdataResponse( ODataMediaType type, int statusCode, String location,
            byte[] entityContents )
    {
        ODataResponse response = new ODataResponse( entityContents, type );
        response.setStatusCode( statusCode );
        response.setLocation( location );
        return response;
    }

    /**
     * On marshalling failure the error text itself becomes the body, and the caller's status code,
     * such as 200 or 201, is kept unchanged.
     */
    private String buildXMLEntityResponse( Object entity )
    {
        String xmlResponse;
        try
        {
            xmlResponse = com.telmerex.util.JAXBUtil.marshalToString( entity );
        }
        catch ( JAXBException e )
        {
            String message = "Unable to marshal OData XML Response" + e.getMessage();
            LOG.error( message, e );
            xmlResponse = message;
        }
        return xmlResponse;
    }

    /**
     * Adds $top only when the client sent none and a default is configured: with DefaultTop "25",
     * a request without $top gets $top=25, while one with $top=5 is left as is.
     */
    private static void setRequestParametersMapDefaults( ODataRequestContext context )
    {
        if ( !context.containsParam( "$top" ) && DEFAULT_TOP != null )
        {
            LOG.debug( "Setting $top to {}", DEFAULT_TOP );
            context.addRequestParam( "$top", DEFAULT_TOP );
        }
    }

    /**
     * Walks chained elements while they are properties: if the first two elements are properties,
     * the type of the third is returned. The chain must contain a non-property element, since the
     * loop has no other stop.
     */
    private static ODataInputElementType getElementType( ODataInputElement element )
    {
        ODataInputElement lastResolveEntry = element;

        while ( ODataInputElementType.ODATA_PROPERTY.equals( lastResolveEntry.getType() ) )
        {
            lastResolveEntry = lastResolveEntry.getChainedElement();
        }
        return lastResolveEntry.getType();
    }

    /**
     * Reads the claim store bound to the current web request; no store, a missing claim or a false
     * value all mean no. The value is cast to Boolean and unboxed, so a stored null or non-Boolean
     * throws instead of returning false.
     */
    private boolean hasMandatoryActionableClaim()
    {
        ClaimStore claimStore = WebContext.getCurrentClaimStore();
        if ( claimStore != null )
        {
            return (claimStore.contains( POST_ALLOWED_CLAIM ) && (Boolean) claimStore.get( POST_ALLOWED_CLAIM ));
        }
        else
        {
            return false;
        }
    }

    //Tx handlers
    static boolean ensureTransaction() throws ODataStorageException
    {
        // Package-private and static, so other classes in this package can join the same
        // thread-bound transaction. Returns true only when this call started a new one; a caller
        // that gets false must neither commit nor roll back.
        TransactionLog currentTransactionLog = LocalThreadTransaction.get();
        if ( currentTransactionLog == null )
        {
            LOG.debug( "No webservice transaction started on the current thread. Creating new one." );
            // A random UUID string is the transaction id, shared by the storage layer and the
            // TransactionLog.
            String guid = UUID.randomUUID().toString();
            try
            {
                StorageManagerFactory.startTransaction( guid );
            }
            catch ( StorageException se )
            {
                LOG.error( "Failed to start webService transaction: {}, error: {}.", guid, se.getMessage() );
                // The storage error is wrapped so callers handle it in their ODataStorageException
                // catch, which answers 500.
                throw new ODataStorageException( "Failed to start webService transaction", se );
            }

            // The log is bound to the thread only after the storage start succeeds, so a failed
            // start leaves the thread with no transaction.
            TransactionLog transactionLog = new TransactionLog( guid, TransactionSource.WEBSERVICE );
            LocalThreadTransaction.set( transactionLog );
            return true;
        }
        else
        {
            LOG.debug( "WebService transaction already started on the current thread. No need to create new one." );
        }
        return false;
    }

    static void commitTransaction() throws ODataStorageException
    {
        // Only transactions tagged WEBSERVICE are committed; one from another source is logged and
        // left open for its owner.
        TransactionLog currentTransactionLog = LocalThreadTransaction.get();
        if ( currentTransactionLog != null )
        {
            if ( currentTransactionLog.getTransactionSource() == TransactionSource.WEBSERVICE )
            {
                LOG.debug( "Commiting webService transaction." );
                try
                {
                    StorageManagerFactory.commitTransaction( currentTransactionLog.getTransactionId() );
                    // Cleared only after a successful commit; if the commit throws, the log stays
                    // bound so the caller's rollback can still find and clear it.
                    LocalThreadTransaction.set( null );
                }
                catch ( StorageException se )
                {
                    LOG.error( "Failed to commit webService transaction: {} error: {}.",
                            currentTransactionLog.getTransactionId(), se.getMessage() );
                    throw new ODataStorageException( "Failed to commit webService transaction", se );
                }
            }
            else
            {
                LOG.warn(
                        "Cannot commit transaction from current thread because its source is not the webService but {}.",
                        currentTransactionLog.getTransactionSource() );
            }
        }
        else
        {
            LOG.debug( "No transaction to be commited on current thread!" );
        }
    }

    static void rollbackTransaction()
    {
        // Mirrors commitTransaction: only WEBSERVICE transactions are rolled back and then removed
        // from the thread; others are logged and kept.
        TransactionLog currentTransactionLog = LocalThreadTransaction.get();
        if ( currentTransactionLog != null )
        {
            if ( currentTransactionLog.getTransactionSource() == TransactionSource.WEBSERVICE )
            {
                LOG.debug( "Rolling back webService transaction." );
                StorageManagerFactory.rollbackTransaction( currentTransactionLog.getTransactionId() );
                // Clearing the thread-local lets the next write on this thread start a fresh
                // transaction.
                LocalThreadTransaction.set( null );
            }
            else
            {
                LOG.warn(
                        "Cannot rollback transaction from current thread because its source is not the webService but {}.",
                        currentTransactionLog.getTransactionSource() );
            }
        }
        else
        {
            LOG.debug( "No transaction to be rolled-back on current thread!" );
        }
    }

}
