package com.telmerex.webservices.odata.batching.parser;

import com.telmerex.webservices.odata.input.handler.ODataEntityRelationElement;
import com.telmerex.webservices.odata.input.handler.ODataEntryRelationModificationType;

/**
 * This class defines the relations between two entries in batch requests
 *
 */
public class ODataBatchRelationElement {
    /**
     * RELATION_$1 marks a URI that referenced an earlier part as "/$n"; RELATION_$LINKS marks a
     * $links request. An unset relationType is 0, i.e. RELATION_NONE.
     */
    public static final int
            RELATION_NONE = 0,
            RELATION_$1 = 1,
            RELATION_$LINKS = 2;

    /**
     * Set only for $links relations, from the path before "/$links/".
     */
    private ODataEntityRelationElement from; // Relation from an entry
    private ODataEntityRelationElement to; // Relation to an other entry
    private ODataEntryRelationModificationType method; //Defines the type of operation that affects consistency between the two entries
    /**
     * For RELATION_$1, the referenced number without "/$"; for RELATION_$LINKS, this entry's own
     * Content-ID header value.
     */
    private String contentId; //The name of the entry at which the relation is defined

    private int relationType;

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
