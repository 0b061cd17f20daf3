/*
 * Pairs named HTTP statuses with numeric codes read through getCode; declaration order is not
 * numeric order.
 */
package com.telmerex.util;

public enum HttpStatusCodes {

    OK(200),
    ACCEPTED(202),
    CREATED(201),
    NO_CONTENT(204),
    BAD_REQUEST(400),
    UNATHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    SERVER_ERROR(500);

    private final int code;

    HttpStatusCodes(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
