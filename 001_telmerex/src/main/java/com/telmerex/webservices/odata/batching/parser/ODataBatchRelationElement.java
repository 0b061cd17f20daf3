/*
 * Describes how a batch entry refers to another one. relationType records whether the link is a
 * "/$n" content reference or a $links URI, and the source, target, modification type and content
 * id are filled in as parsing proceeds.
 */
package com.telmerex.webservices.odata.batching.parser;

import com.telmerex.webservices.odata.input.handler.ODataEntityRelationElement;
import com.telmerex.webservices.odata.input.handler.ODataEntryRelationModificationType;

public class ODataBatchRelationElement {

  /**
   * Also the value of relationType after the no-argument constructor, since an unset int is zero.
   */
  public static final int RELATION_NONE = 0;

  public static final int RELATION_$1 = 1;

  public static final int RELATION_$LINKS = 2;

  private ODataEntityRelationElement from;

  private ODataEntityRelationElement to;

  /**
   * Stays null for "/$n" relations, which are built with the no-argument constructor.
   */
  private ODataEntryRelationModificationType method;

  /**
   * For "/$n" relations this holds the referenced number. For $links relations it holds the part's
   * own Content-ID header value.
   */
  private String contentId;

  private int relationType;

  public ODataBatchRelationElement() {}

  public ODataBatchRelationElement(ODataEntryRelationModificationType method,
                                   int relationType) {
    this.method = method;
    this.relationType = relationType;
  }

  public ODataEntityRelationElement getFrom() {
    return from;
  }

  public void setFrom(ODataEntityRelationElement from) {
    this.from = from;
  }

  public ODataEntityRelationElement getTo() {
    return to;
  }

  public void setTo(ODataEntityRelationElement to) {
    this.to = to;
  }

  public ODataEntryRelationModificationType getMethod() {
    return method;
  }

  public void setMethod(ODataEntryRelationModificationType method) {
    this.method = method;
  }

  public String getContentId() {
    return contentId;
  }

  public void setContentId(String contentId) {
    this.contentId = contentId;
  }

  public int getRelationType() {
    return relationType;
  }

  public void setRelationType(int relationType) {
    this.relationType = relationType;
  }

}
