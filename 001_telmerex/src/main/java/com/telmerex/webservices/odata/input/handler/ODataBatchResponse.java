package com.telmerex.webservices.odata.input.handler;

/**
 * The answer to a $batch request. The batch id names the multipart boundary ("batch_" plus the
 * id) that ODataWebservice puts in the Content-Type of a non-error answer.
 */
public class ODataBatchResponse extends ODataResponse {

    private final String batchId;

    public ODataBatchResponse(String responseContent, ODataMediaType mediaType, String batchId) {
        super(responseContent, mediaType);
        this.batchId = batchId;
    }

    public String getBatchId() {
        return batchId;
    }
}
