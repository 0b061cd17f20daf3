package com.telmerex.webservices.odata.input.handler;

/**
 * How a $links request changes a relation. The names equal the HTTP method names of
 * ODataConstants.HttpMethod, because the batch parser maps a method with valueOf(method.name()).
 * POST inserts, PUT and MERGE update, DELETE removes. GET changes nothing; it exists so a
 * "GET .../$links/..." line does not make valueOf throw.
 */
public enum ODataEntryRelationModificationType {

    GET,
    POST,
    PUT,
    MERGE,
    DELETE
}
