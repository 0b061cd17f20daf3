package com.telmerex.webservices.odata.input.handler;

import com.telmerex.util.HttpStatusCodes;
import com.telmerex.util.JAXBUtil;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.batching.parser.ODataConstants;
import com.telmerex.webservices.odata.batching.response.BatchResponse;
import com.telmerex.webservices.odata.batching.response.ChangeSetResponse;
import com.telmerex.webservices.odata.model.ODataErrorResponse;

import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the multipart/mixed answer of a $batch request (OData v2 batch format, lines end with
 * CRLF):
 * <pre>
 * --batch_&lt;batchId&gt;
 * Content-Type: multipart/mixed; boundary=changeset_&lt;changeSetId&gt;
 *
 * --changeset_&lt;changeSetId&gt;
 * Content-Type: application/http
 * Content-Transfer-Encoding: binary
 *
 * HTTP/1.1 201 Created
 * Content-Type: application/atom+xml
 * Location: http://host/odata.svc/Pages(ItemId=1,PublicationId=2)
 * Content-Length: 1234
 *
 * &lt;entry ...&gt;
 * --changeset_&lt;changeSetId&gt;--
 * --batch_&lt;batchId&gt;
 * Content-Type: application/http
 * Content-Transfer-Encoding: binary
 *
 * HTTP/1.1 400 Bad Request
 * Content-Type: application/atom+xml
 * Content-Length: 160
 *
 * &lt;error ...&gt;
 * --batch_&lt;batchId&gt;--
 * </pre>
 * A successful change set becomes a nested changeset_ multipart with one application/http part per
 * request; a failed change set becomes one application/http part holding the error that stopped
 * it. The ids are the ones of the request. The batch itself answers 202. A batch that could not be
 * processed at all answers with its error status and a plain error body instead.
 */
public final class ODataBatchResponseBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(ODataBatchResponseBuilder.class);

    private static final String CRLF = "\r\n";

    private static final String HTTP_VERSION = "HTTP/1.1";

    private ODataBatchResponseBuilder() {
    }

    /**
     * @param batchResponse the outcome of the batch
     * @param inputType the request's content type (multipart/mixed); the media type of a
     *            successful answer, whose boundary ODataWebservice adds
     * @return the answer
     */
    public static ODataBatchResponse buildOdataBatchResponse(BatchResponse batchResponse, ODataMediaType inputType) {
        final ODataMediaType errorType = batchResponse.getMediaType() != null ? batchResponse.getMediaType()
                : ODataMediaType.APPLICATION_ATOM_XML;

        if (batchResponse.getStatusId() >= 400) {
            final ODataBatchResponse response = new ODataBatchResponse(renderError(batchResponse.getMessage(),
                    errorType), errorType, batchResponse.getBatchId());
            response.setStatusCode(batchResponse.getStatusId());
            return response;
        }

        final String batchBoundary = ODataConstants.BATCH_ + batchResponse.getBatchId();
        final StringBuilder sb = new StringBuilder();
        for (ChangeSetResponse changeSet : batchResponse.getChangeSetResponses()) {
            sb.append(ODataConstants.SECTION_DELIMITER).append(batchBoundary).append(CRLF);
            if (changeSet.getStatusId() >= 400) {
                appendHttpPart(sb, getFailure(changeSet, errorType));
            } else {
                final String changeSetBoundary = ODataConstants.CHANGESET_ + changeSet.getChangeSetId();
                sb.append("Content-Type: ").append(ODataConstants.MULTIPART_MIXED).append("; boundary=")
                        .append(changeSetBoundary).append(CRLF).append(CRLF);
                for (ODataResponse part : changeSet.getOdataResponses()) {
                    sb.append(ODataConstants.SECTION_DELIMITER).append(changeSetBoundary).append(CRLF);
                    appendHttpPart(sb, part);
                }
                sb.append(ODataConstants.SECTION_DELIMITER).append(changeSetBoundary)
                        .append(ODataConstants.SECTION_DELIMITER).append(CRLF);
            }
        }
        sb.append(ODataConstants.SECTION_DELIMITER).append(batchBoundary).append(ODataConstants.SECTION_DELIMITER)
                .append(CRLF);

        final ODataBatchResponse response = new ODataBatchResponse(sb.toString(),
                inputType != null ? inputType : ODataMediaType.MULTIPART_MIXED, batchResponse.getBatchId());
        response.setStatusCode(HttpStatusCodes.ACCEPTED.getCode());
        return response;
    }

    /**
     * The error body in the handler's formats: JSON for a JSON media type, else the XML error
     * document.
     */
    static String renderError(String message, ODataMediaType mediaType) {
        final ODataErrorResponse error = new ODataErrorResponse("", message != null ? message : "");
        if (mediaType == ODataMediaType.APPLICATION_JSON) {
            return ODataJsonTransformer.transformJSon(null, error);
        }
        try {
            return JAXBUtil.marshalToString(error);
        } catch (JAXBException e) {
            LOG.error("Unable to marshal the batch error response.", e);
            return error.getMessage();
        }
    }

    /**
     * The part that stopped the change set, or an error built from the change set's own status and
     * message when none of its parts failed (e.g. a failed commit without a part answer).
     */
    private static ODataResponse getFailure(ChangeSetResponse changeSet, ODataMediaType errorType) {
        for (ODataResponse part : changeSet.getOdataResponses()) {
            if (part.getStatusCode() >= 400) {
                return part;
            }
        }
        final ODataMediaType type = changeSet.getMediaType() != null ? changeSet.getMediaType() : errorType;
        final ODataResponse failure = new ODataResponse(renderError(changeSet.getMessage(), type), type);
        failure.setStatusCode(changeSet.getStatusId());
        return failure;
    }

    private static void appendHttpPart(StringBuilder sb, ODataResponse part) {
        final String body = part.getResponseContent() != null ? part.getResponseContent() : "";
        final int status = part.getStatusCode();

        sb.append("Content-Type: ").append(ODataConstants.APPLICATION_HTTP).append(CRLF);
        sb.append("Content-Transfer-Encoding: binary").append(CRLF);
        sb.append(CRLF);
        sb.append(HTTP_VERSION).append(' ').append(status).append(' ').append(getReasonPhrase(status)).append(CRLF);
        if (!body.isEmpty() && part.getOdataMediaType() != null) {
            sb.append("Content-Type: ").append(part.getOdataMediaType().getContentType()).append(CRLF);
        }
        if (StringUtils.isNotEmpty(part.getLocation())) {
            sb.append("Location: ").append(part.getLocation()).append(CRLF);
        }
        // A 204 answer carries no Content-Length.
        if (status != HttpStatusCodes.NO_CONTENT.getCode()) {
            sb.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append(CRLF);
        }
        sb.append(CRLF);
        sb.append(body).append(CRLF);
    }

    private static String getReasonPhrase(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 201:
                return "Created";
            case 202:
                return "Accepted";
            case 204:
                return "No Content";
            case 400:
                return "Bad Request";
            case 401:
                return "Unauthorized";
            case 403:
                return "Forbidden";
            case 404:
                return "Not Found";
            case 405:
                return "Method Not Allowed";
            case 415:
                return "Unsupported Media Type";
            case 500:
                return "Internal Server Error";
            default:
                return "";
        }
    }
}
