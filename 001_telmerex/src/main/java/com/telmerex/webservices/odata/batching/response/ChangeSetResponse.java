/*
 * Collects the ODataResponse results of one change set along with an overall status number,
 * message and media type. The id is fixed when the object is built, and responses are appended in
 * call order. Status, message and media type stay 0 or null until their setters are called.
 */
package com.telmerex.webservices.odata.batching.response;

import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.input.handler.ODataResponse;

import java.util.ArrayList;
import java.util.List;

public class ChangeSetResponse {

    private final String changeSetId;

    private final List<ODataResponse> odataResponses;

    private int statusId;

    private String message;

    private ODataMediaType mediaType;

    public ChangeSetResponse(final String changeSetId) {

        this.changeSetId = changeSetId;
        this.odataResponses = new ArrayList<ODataResponse>();
    }

    public String getChangeSetId() {

        return changeSetId;
    }

    public List<ODataResponse> getOdataResponses() {

        // Returns the live list, so anything a caller adds to it changes this object just as
        // addOdataResponse does.
        return this.odataResponses;
    }

    public void addOdataResponse(ODataResponse odataResponse) {

        this.odataResponses.add(odataResponse);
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

    /**
     * @return the mediaType
     */
    public ODataMediaType getMediaType() {

        return mediaType;
    }

    /**
     * @param mediaType the mediaType to set
     */
    public void setMediaType(ODataMediaType mediaType) {

        this.mediaType = mediaType;
    }

    @Override
    public String toString() {

        // Leaves out the responses and media type, and a null message prints as "null".
        return String.format("ChangeSetResponse { changeSetId=%s, statusId=%d, message=%s }", changeSetId, statusId,
                message);
    }
}
