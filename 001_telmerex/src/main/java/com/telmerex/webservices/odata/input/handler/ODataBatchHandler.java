package com.telmerex.webservices.odata.input.handler;

import com.telmerex.util.HttpStatusCodes;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.QueryException;
import com.telmerex.webservices.extension.WebserviceExtensionType;
import com.telmerex.webservices.odata.ODataWebserviceExtensionManager;
import com.telmerex.webservices.odata.batching.parser.Batch;
import com.telmerex.webservices.odata.batching.parser.BatchRequestBodyParser;
import com.telmerex.webservices.odata.batching.parser.BatchRequestEntry;
import com.telmerex.webservices.odata.batching.parser.ChangeSet;
import com.telmerex.webservices.odata.batching.parser.ODataBatchRelationElement;
import com.telmerex.webservices.odata.batching.parser.ODataConstants;
import com.telmerex.webservices.odata.batching.response.BatchResponse;
import com.telmerex.webservices.odata.batching.response.ChangeSetResponse;
import com.telmerex.webservices.odata.exceptions.ODataException;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.exceptions.ODataStorageException;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.ODataInputParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a $batch request. Every change set is one transaction: its parts run in request order
 * through the handler's own insert/update/delete methods (so each part keeps its claim check and
 * its answer), and the transaction is committed when every part succeeded, else rolled back. The
 * first failing part stops the change set. A "$n" in a part refers to the entity created by the
 * part with Content-ID n in the same change set; $links parts go to the writable service of the
 * source entity. Nothing is thrown: failures end up in the BatchResponse.
 */
public class ODataBatchHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ODataBatchHandler.class);

    private static final String SERVICE_ROOT_END = ".svc/";

    private static final String SERVICE_ROOT = ".svc";

    /**
     * Header keys are stored lower case without the colon.
     */
    private static final String CONTENT_TYPE_HEADER = "content-type";

    /**
     * A resource path whose first segment is a "$n" reference, e.g. "$1" or "$1/Keywords".
     */
    private static final Pattern REFERENCE_PATH = Pattern.compile("\\$([0-9]+)(?:/(.*))?");

    private final ODataWebserviceExtensionManager extensionManager = ODataWebserviceExtensionManager.getInstance();

    /**
     * @param data the multipart body of the request
     * @param inputType the request's content type
     * @param context the request context; its Accept type formats the answers made here
     * @param handler runs the write parts
     * @return one ChangeSetResponse per change set, or an error status when the body does not parse
     */
    public BatchResponse handleBatch(String data, ODataMediaType inputType, ODataRequestContext context,
            ODataWebserviceHandler handler) {
        LOG.debug("Handling batch request of type {}", inputType);
        final ODataMediaType answerType = getAnswerType(context);

        Batch batch;
        try {
            batch = parse(data);
        } catch (Exception e) {
            LOG.error("The batch request could not be parsed.", e);
            return failedBatch(answerType, "The batch request could not be parsed: " + e.getMessage());
        }
        if (batch == null) {
            return failedBatch(answerType, "The batch request could not be parsed: no batch boundary found.");
        }

        final BatchResponse batchResponse = new BatchResponse(batch.getBatchId());
        batchResponse.setMediaType(answerType);
        batchResponse.setStatusId(HttpStatusCodes.ACCEPTED.getCode());
        for (ChangeSet changeSet : batch.getChangeSets()) {
            batchResponse.addChangeSetResponse(handleChangeSet(changeSet, context, handler));
        }
        LOG.debug("Handled batch: {}", batchResponse);
        return batchResponse;
    }

    /**
     * The parser reads with the platform charset, so the text is handed over in the same one.
     */
    private static Batch parse(String data) throws Exception {
        final byte[] bytes = (data != null ? data : "").getBytes(Charset.defaultCharset());
        return new BatchRequestBodyParser().parse(new ByteArrayInputStream(bytes));
    }

    private static BatchResponse failedBatch(ODataMediaType answerType, String message) {
        final BatchResponse batchResponse = new BatchResponse(null);
        batchResponse.setMediaType(answerType);
        batchResponse.setStatusId(HttpStatusCodes.BAD_REQUEST.getCode());
        batchResponse.setMessage(message);
        return batchResponse;
    }

    private ChangeSetResponse handleChangeSet(ChangeSet changeSet, ODataRequestContext context,
            ODataWebserviceHandler handler) {
        final ChangeSetResponse changeSetResponse = new ChangeSetResponse(changeSet.getChangeSetId());
        changeSetResponse.setMediaType(getAnswerType(context));

        // As in the handler, only the owner of the transaction commits or rolls it back; the parts
        // join it, so none of them commits on its own.
        boolean newTransactionCreated;
        try {
            newTransactionCreated = ODataWebserviceHandler.ensureTransaction();
        } catch (ODataStorageException e) {
            LOG.error("Could not start the transaction of change set {}.", changeSet.getChangeSetId(), e);
            final ODataResponse failure = errorResponse(context, HttpStatusCodes.SERVER_ERROR.getCode(),
                    e.getMessage());
            changeSetResponse.addOdataResponse(failure);
            changeSetResponse.setStatusId(failure.getStatusCode());
            changeSetResponse.setMessage(e.getMessage());
            return changeSetResponse;
        }

        // Content-ID -> id (absolute URL) of the entity that part created.
        final Map<String, String> createdEntities = new HashMap<String, String>();
        ODataResponse failure = null;
        String failureMessage = null;
        for (BatchRequestEntry entry : changeSet.getBatchRequestEntries()) {
            final ODataResponse partResponse = handlePart(entry, createdEntities, context, handler);
            changeSetResponse.addOdataResponse(partResponse);
            if (partResponse.getStatusCode() >= 400) {
                failure = partResponse;
                failureMessage = String.format("Change set %s failed with status %d at %s %s.",
                        changeSet.getChangeSetId(), partResponse.getStatusCode(), entry.getHttpMethod(),
                        entry.getUri());
                LOG.warn(failureMessage);
                break;
            }
            final String contentId = entry.getHeaders().get(ODataConstants.CONTENT_ID);
            if (contentId != null && StringUtils.isNotEmpty(partResponse.getEntityId())) {
                createdEntities.put(contentId.trim(), partResponse.getEntityId());
            }
        }

        if (failure == null && newTransactionCreated) {
            try {
                ODataWebserviceHandler.commitTransaction();
            } catch (ODataStorageException e) {
                LOG.error("Could not commit change set {}.", changeSet.getChangeSetId(), e);
                failure = errorResponse(context, HttpStatusCodes.SERVER_ERROR.getCode(), e.getMessage());
                failureMessage = e.getMessage();
                changeSetResponse.addOdataResponse(failure);
            }
        }
        if (failure != null) {
            if (newTransactionCreated) {
                // Also clears the log a failed commit leaves on the thread.
                ODataWebserviceHandler.rollbackTransaction();
            }
            changeSetResponse.setStatusId(failure.getStatusCode());
            changeSetResponse.setMessage(failureMessage);
        } else {
            changeSetResponse.setStatusId(HttpStatusCodes.OK.getCode());
        }
        return changeSetResponse;
    }

    /**
     * Runs one part and maps any failure onto an error answer, with the statuses the handler uses.
     */
    private ODataResponse handlePart(BatchRequestEntry entry, Map<String, String> createdEntities,
            ODataRequestContext context, ODataWebserviceHandler handler) {
        LOG.debug("Handling batch part {}", entry);
        try {
            return runPart(entry, createdEntities, context, handler);
        } catch (QueryException e) {
            LOG.error("Query exception in batch part {}.", entry, e);
            return errorResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(), e.getMessage());
        } catch (ODataParsingException | ODataValidationException e) {
            LOG.error("Invalid batch part {}.", entry, e);
            return errorResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(), e.getMessage());
        } catch (ODataException e) {
            LOG.error("OData exception in batch part {}.", entry, e);
            return errorResponse(context, HttpStatusCodes.SERVER_ERROR.getCode(), e.getMessage());
        } catch (RuntimeException e) {
            LOG.error("Unexpected failure in batch part {}.", entry, e);
            return errorResponse(context, HttpStatusCodes.SERVER_ERROR.getCode(),
                    e.getMessage() != null ? e.getMessage() : e.getClass().getName());
        }
    }

    private ODataResponse runPart(BatchRequestEntry entry, Map<String, String> createdEntities,
            ODataRequestContext context, ODataWebserviceHandler handler) throws QueryException, ODataException {
        final ODataConstants.HttpMethod method = entry.getHttpMethod();
        if (method == ODataConstants.HttpMethod.GET) {
            return errorResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(),
                    "GET requests are not allowed inside a change set.");
        }
        if (entry.isUnresolvedUri()) {
            return errorResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(),
                    "The $links request URI could not be resolved: " + entry.getUri());
        }
        final ODataMediaType partType = ODataMediaType.getMediaTypeWithDefault(entry.getHeaders().get(
                CONTENT_TYPE_HEADER));

        final ODataBatchRelationElement relation = entry.getRelation();
        if (relation != null && relation.getRelationType() == ODataBatchRelationElement.RELATION_$LINKS) {
            return handleLinks(relation, createdEntities, context);
        }

        // A "$n" reference: the parser cuts "/$n" out of an absolute URI (RELATION_$1); a relative
        // URI still starts with it.
        String path = getResourcePath(entry.getUri());
        String contentId = null;
        if (relation != null && relation.getRelationType() == ODataBatchRelationElement.RELATION_$1) {
            contentId = relation.getContentId();
        } else {
            final Matcher matcher = REFERENCE_PATH.matcher(path);
            if (matcher.matches()) {
                contentId = matcher.group(1);
                path = matcher.group(2) != null ? matcher.group(2) : "";
            }
        }
        if (contentId == null) {
            return runWrite(method, path, entry.getEntity(), partType, context, handler);
        }

        final String referencedPath = getReferencedPath(contentId, createdEntities);
        if (referencedPath == null) {
            return errorResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(), "Content-ID " + contentId
                    + " does not name an entity created earlier in this change set.");
        }
        if (method == ODataConstants.HttpMethod.POST && !path.isEmpty()) {
            // "POST $n/Keywords": create the entity, then link it to the entity of part n.
            final ODataResponse inserted = handler.insertODataEntity(path, entry.getEntity(), partType, context);
            if (inserted.getStatusCode() >= 400) {
                return inserted;
            }
            if (StringUtils.isEmpty(inserted.getEntityId())) {
                return errorResponse(context, HttpStatusCodes.SERVER_ERROR.getCode(),
                        "The created entity has no id, so it cannot be linked to Content-ID " + contentId + ".");
            }
            final ODataResponse linked = resolveRelation(
                    createRelationElement(referencedPath, partType),
                    createRelationElement(getResourcePath(inserted.getEntityId()), partType),
                    ODataEntryRelationModificationType.POST, context);
            return linked.getStatusCode() >= 400 ? linked : inserted;
        }
        return runWrite(method, path.isEmpty() ? referencedPath : referencedPath + "/" + path, entry.getEntity(),
                partType, context, handler);
    }

    private ODataResponse runWrite(ODataConstants.HttpMethod method, String path, String body,
            ODataMediaType partType, ODataRequestContext context, ODataWebserviceHandler handler) {
        if (path.isEmpty()) {
            return errorResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(),
                    "The request URI of the batch part names no resource.");
        }
        switch (method) {
            case POST:
                return handler.insertODataEntity(path, body, partType, context);
            case PUT:
            case MERGE:
                return handler.updateODataEntity(path, body, partType, context);
            case DELETE:
                return handler.deleteODataEntity(path, partType, context);
            default:
                return errorResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(),
                        method + " requests are not allowed inside a change set.");
        }
    }

    /**
     * A $links part. A "$n" target (the body was "&lt;uri&gt;$n&lt;/uri&gt;") becomes the entity of
     * part n.
     */
    private ODataResponse handleLinks(ODataBatchRelationElement relation, Map<String, String> createdEntities,
            ODataRequestContext context) throws QueryException, ODataException {
        final ODataEntityRelationElement from = relation.getFrom();
        final ODataEntityRelationElement to = relation.getTo();
        if (to != null && to.getIdInputElementType() == null && to.getData() != null
                && to.getData().trim().startsWith("$")) {
            final String contentId = to.getData().trim().substring(1);
            final String referencedPath = getReferencedPath(contentId, createdEntities);
            if (referencedPath == null) {
                return errorResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(), "Content-ID " + contentId
                        + " does not name an entity created earlier in this change set.");
            }
            to.setIdInputElementType(ODataInputParser.parse(referencedPath));
        }
        if (from == null || from.getIdInputElementType() == null || to == null
                || to.getIdInputElementType() == null) {
            return errorResponse(context, HttpStatusCodes.BAD_REQUEST.getCode(),
                    "The $links request does not name both entities.");
        }
        return resolveRelation(from, to, relation.getMethod(), context);
    }

    /**
     * Hands the relation to the writable service of the source entity; answers 204 when done.
     */
    private ODataResponse resolveRelation(ODataEntityRelationElement from, ODataEntityRelationElement to,
            ODataEntryRelationModificationType modificationType, ODataRequestContext context) throws ODataException {
        final String name = from.getIdInputElementType().getType().getName();
        if (!extensionManager.isExtensionPresent(WebserviceExtensionType.WritableService, name)) {
            return errorResponse(context, HttpStatusCodes.FORBIDDEN.getCode(), "Entity " + name + " not writable.");
        }
        LOG.debug("Resolving {} relation from {} to {}", modificationType, from, to);
        extensionManager.getWritableEntryService(name).resolveRelation(from, to, modificationType);
        final ODataResponse response = new ODataResponse("", getAnswerType(context));
        response.setStatusCode(HttpStatusCodes.NO_CONTENT.getCode());
        return response;
    }

    private static ODataEntityRelationElement createRelationElement(String path, ODataMediaType mediaType)
            throws QueryException {
        final ODataEntityRelationElement element = new ODataEntityRelationElement(ODataInputParser.parse(path));
        element.setMediaType(mediaType);
        return element;
    }

    /**
     * The resource path of the entity the part with this Content-ID created, or null.
     */
    private static String getReferencedPath(String contentId, Map<String, String> createdEntities) {
        final String entityId = contentId != null ? createdEntities.get(contentId.trim()) : null;
        return entityId != null ? getResourcePath(entityId) : null;
    }

    /**
     * The part of a URI after the service root: "http://host/odata.svc/Pages(1)" gives "Pages(1)".
     * A URI without a service root is taken as relative to it.
     */
    private static String getResourcePath(String uri) {
        if (uri == null) {
            return "";
        }
        String path;
        final int index = uri.lastIndexOf(SERVICE_ROOT_END);
        if (index >= 0) {
            path = uri.substring(index + SERVICE_ROOT_END.length());
        } else if (uri.endsWith(SERVICE_ROOT)) {
            path = "";
        } else {
            path = uri;
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    private static ODataMediaType getAnswerType(ODataRequestContext context) {
        if (context != null && context.getAcceptMediaType() != null) {
            return context.getAcceptMediaType();
        }
        return ODataMediaType.APPLICATION_ATOM_XML;
    }

    private static ODataResponse errorResponse(ODataRequestContext context, int statusCode, String message) {
        final ODataMediaType type = getAnswerType(context);
        final ODataResponse response = new ODataResponse(ODataBatchResponseBuilder.renderError(message, type), type);
        response.setStatusCode(statusCode);
        return response;
    }
}
