package com.telmerex.webservices.security.authentication;

import java.security.GeneralSecurityException;

/**
 * Raised when an OAuth 2 access token is malformed, expired or carries a wrong digest.
 */
public class InvalidTokenException extends GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    public InvalidTokenException(String message) {
        super(message);
    }
}
