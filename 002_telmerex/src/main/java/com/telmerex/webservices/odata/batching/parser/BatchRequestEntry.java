/*
 * Holds one parsed batch operation (HTTP method, URI, headers, body text and an optional relation
 * to another entry), filled in step by step by the batch body parser.
 */
package com.telmerex.webservices.odata.batching.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represent one batch request entry
 *
 */
public class BatchRequestEntry {
    /**
     * No setter exists; the parser adds headers to this live map with keys lowercased.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    private ODataConstants.HttpMethod httpMethod;
    private String entity;
    private String uri;

    /**
     * Null unless the URI held a /$links/ segment or a /$n content-id reference.
     */
    private ODataBatchRelationElement relation;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public ODataConstants.HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(ODataConstants.HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public ODataBatchRelationElement getRelation() {
        return relation;
    }

    public void setRelation(ODataBatchRelationElement relation) {
        this.relation = relation;
    }

}
