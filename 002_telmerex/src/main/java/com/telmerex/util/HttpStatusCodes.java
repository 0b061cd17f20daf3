/*
 * Maps a fixed set of HTTP response statuses to their numeric codes, taken from the
 * HttpURLConnection constants, so callers obtain the number through getCode.
 */
package com.telmerex.util;

import java.net.HttpURLConnection;

/**
 * It is an enum with HTTP status codes
 *
 */
public enum HttpStatusCodes
{
    OK(HttpURLConnection.HTTP_OK),
    ACCEPTED(HttpURLConnection.HTTP_ACCEPTED),
    CREATED(HttpURLConnection.HTTP_CREATED),
    NO_CONTENT(HttpURLConnection.HTTP_NO_CONTENT),
    BAD_REQUEST(HttpURLConnection.HTTP_BAD_REQUEST),
    UNATHORIZED(HttpURLConnection.HTTP_UNAUTHORIZED),
    FORBIDDEN(HttpURLConnection.HTTP_FORBIDDEN),
    NOT_FOUND(HttpURLConnection.HTTP_NOT_FOUND),
    SERVER_ERROR(HttpURLConnection.HTTP_INTERNAL_ERROR);

    private int code;

    HttpStatusCodes(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
