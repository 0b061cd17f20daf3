package com.telmerex.webservices.odata.model;

import com.telmerex.webservices.odata.input.handler.ODataMediaType;

/**
 * Raw content of a media resource ($value) with its own media type. It is sent as the response
 * body as it stands and is never marshalled.
 */
public class ODataBinaryContent implements ODataBase {

    private final byte[] content;

    private final ODataMediaType type;

    public ODataBinaryContent(byte[] content, ODataMediaType type) {
        this.content = content;
        this.type = type;
    }

    public byte[] getContent() {
        return content;
    }

    public ODataMediaType getType() {
        return type;
    }

    @Override
    public ODataBaseType getBaseType() {
        return ODataBaseType.BINARY;
    }
}
