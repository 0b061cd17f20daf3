/*
 * Mutable holder for one parsed batch part. It keeps the request method and URI, the part's
 * headers, its body text, an optional relation to another entry, and a flag for a $links URI whose
 * source could not be resolved.
 */
package com.telmerex.webservices.odata.batching.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Raw single entry from a batch request body.
 * 
 * 
 */
public class BatchRequestEntry {

  /**
   * Any "/$n" reference is removed from this value during parsing.
   */
  private String uri;

  private ODataConstants.HttpMethod httpMethod;

  /**
   * Body lines joined with no separator.
   */
  private String entity;

  /**
   * Filled in place by the parser, with keys lower-cased. The same map instance is kept for the
   * entry's lifetime.
   */
  private final Map<String, String> headers = new HashMap<String, String>();

  private ODataBatchRelationElement relation;

  private boolean unresolvedUri;

  public String getUri() {
    return uri;
  }

  public void setUri(final String uri) {
    this.uri = uri;
  }

  public ODataConstants.HttpMethod getHttpMethod() {
    return httpMethod;
  }

  public void setHttpMethod(ODataConstants.HttpMethod httpMethod) {
    this.httpMethod = httpMethod;
  }

  public String getEntity() {
    return entity;
  }

  public void setEntity(String entity) {
    this.entity = entity;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public ODataBatchRelationElement getRelation() {
    return relation;
  }

  public void setRelation(ODataBatchRelationElement relation) {
    this.relation = relation;
  }

  public boolean isUnresolvedUri() {
    return unresolvedUri;
  }

  public void setUnresolvedUri(boolean unresolvedUri) {
    this.unresolvedUri = unresolvedUri;
  }

  @Override
  public String toString() {
    // Leaves out the body and headers.
    return String.format("BatchRequestEntry { uri=%s, httpMethod=%s }", uri, httpMethod);
  }

}
