/*
 * Kinds of web service extension, as reported by getExtensionType.
 */
package com.telmerex.webservices.extension;

public enum WebserviceExtensionType {
    ResourceResolver,
    WritableService,
    WritableStreamService,
    ServiceOperation
}
