/*
 * String markers the batch parser matches against lines of a multipart batch body, plus the HTTP
 * methods it accepts in request lines.
 */
package com.telmerex.webservices.odata.batching.parser;

/**
 *  Constants used in ODATA specification
 *
 */
public class ODataConstants {
    public static final String MULTIPART_MIXED = "multipart/mixed";
    /**
     * Lowercase with the colon included, because it is compared against lowercased whole lines.
     */
    public static final String CONTENT_TYPE = "content-type:";
    public static final String CONTENT_LENGTH = "content-length";
    public static final String APPLICATION_HTTP = "application/http";
    public static final String SECTION_DELIMITER = "--";
    public static final String BATCH_BOUNDRY = "boundary=batch";
    public static final String CHANGESET_BOUNDRY = "boundary=changeset";
    public static final String BATCH_ = "batch_";
    public static final String CHANGESET_ = "changeset_";
    /**
     * Matches opening and closing batch boundaries alike; the parser separates them by a trailing
     * "--".
     */
    public static final String BATCH_BLOCK_BEGIN = SECTION_DELIMITER + "batch";
    public static final String CONTENT_ID = "content-id";

    public enum HttpMethod {
        GET, POST, PUT, MERGE, DELETE
    }
}
