package com.telmerex.webservices.odata.batching.response;

import com.telmerex.webservices.odata.input.handler.ODataMediaType;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a whole batch request: one ChangeSetResponse per change set, in request order.
 * The status and message describe the batch itself, e.g. 202 when it was processed, or an error
 * status with its message when the body could not be parsed. The media type is the one error
 * bodies are written in.
 */
public class BatchResponse {

    private final String batchId;

    private final List<ChangeSetResponse> changeSetResponses = new ArrayList<ChangeSetResponse>();

    /**
     * Stays 0 until setStatusId is called.
     */
    private int statusId;

    private String message;

    private ODataMediaType mediaType;

    public BatchResponse(final String batchId) {
        this.batchId = batchId;
    }

    public String getBatchId() {
        return batchId;
    }

    /**
     * Returns the live list.
     */
    public List<ChangeSetResponse> getChangeSetResponses() {
        return changeSetResponses;
    }

    public void addChangeSetResponse(ChangeSetResponse changeSetResponse) {
        changeSetResponses.add(changeSetResponse);
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ODataMediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(ODataMediaType mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public String toString() {
        return String.format("BatchResponse { batchId=%s, statusId=%d, message=%s, changeSets=%s }", batchId,
                statusId, message, changeSetResponses);
    }
}
