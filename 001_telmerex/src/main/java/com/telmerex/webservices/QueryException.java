package com.telmerex.webservices;

import java.text.ParseException;

/**
 * Raised when an OData request URL (resource path or query options) cannot be parsed. A
 * ParseException, so callers that handle parse failures in general also handle this one.
 */
public class QueryException extends ParseException {

    private static final long serialVersionUID = 1L;

    public QueryException(String message) {
        super(message, 0);
    }

    public QueryException(String message, Throwable cause) {
        super(message, 0);
        initCause(cause);
    }
}
