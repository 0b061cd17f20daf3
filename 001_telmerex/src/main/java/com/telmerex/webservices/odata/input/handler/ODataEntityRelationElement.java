package com.telmerex.webservices.odata.input.handler;

import com.telmerex.webservices.odata.input.ODataInputElement;

/**
 * One end of a $links relation in a batch request. The entity is named by the parsed input element
 * (for example "Pages(ItemId=1,PublicationId=2)"). When the target is a "$n" reference to another
 * part of the change set, the element is null until the batch handler resolves it, and the data
 * holds the reference text. Otherwise the data holds the part's body.
 */
public class ODataEntityRelationElement {

    /**
     * Despite its name this is the parsed input element of the entity, not its type.
     */
    private ODataInputElement idInputElementType;

    private String data;

    private ODataMediaType mediaType;

    public ODataEntityRelationElement() {
    }

    public ODataEntityRelationElement(ODataInputElement idInputElementType) {
        this.idInputElementType = idInputElementType;
    }

    public ODataInputElement getIdInputElementType() {
        return idInputElementType;
    }

    public void setIdInputElementType(ODataInputElement idInputElementType) {
        this.idInputElementType = idInputElementType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public ODataMediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(ODataMediaType mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public String toString() {
        return String.format("ODataEntityRelationElement { element=%s, data=%s, mediaType=%s }",
                idInputElementType, data, mediaType);
    }
}
