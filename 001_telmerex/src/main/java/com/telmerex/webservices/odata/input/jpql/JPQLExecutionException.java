/*
 * Signals a failure while building or running a JPQL query. It can carry a SyntaxChecker filter
 * error code, so callers can tell which filter rule was broken.
 */
package com.telmerex.webservices.odata.input.jpql;

import com.telmerex.DeliveryException;
import com.telmerex.webservices.odata.input.jpql.syntax.SyntaxChecker;

public class JPQLExecutionException extends DeliveryException {

    /**
     * Stays null unless a constructor that takes an error code is used.
     */
    private SyntaxChecker.FilterErrorCode errorCode;

    public SyntaxChecker.FilterErrorCode getErrorCode() {
        return errorCode;
    }

    public JPQLExecutionException() {
        super();
    }

    public JPQLExecutionException(String message) {
        super(message);
    }

    public JPQLExecutionException(String message, SyntaxChecker.FilterErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public JPQLExecutionException(Throwable embedded) {
        // Keeps only the message of embedded, not the throwable itself as the cause.
        super(embedded.getMessage());
    }

    public JPQLExecutionException(String message, Throwable cause) {
        super(message, cause);
    }

    public JPQLExecutionException(String message, SyntaxChecker.FilterErrorCode errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
