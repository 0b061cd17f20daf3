/*
 * Holds the lower-case header names, boundary markers and media types used to read multipart/mixed
 * OData batch bodies, plus an enum that maps HTTP method names to constants.
 */
package com.telmerex.webservices.odata.batching.parser;

public class ODataConstants {

    public static final String MULTIPART_MIXED = "multipart/mixed";

    public static final String CONTENT_TYPE = "content-type:";

    public static final String CONTENT_LENGTH = "content-length";

    public static final String APPLICATION_HTTP = "application/http";

    public static final String SECTION_DELIMITER = "--";

    public static final String BATCH_BOUNDRY = "boundary=batch";

    public static final String CHANGESET_BOUNDRY = "boundary=changeset";

    public static final String BATCH_ = "batch_";

    public static final String CHANGESET_ = "changeset_";

    public static final String BATCH_BLOCK_BEGIN = "--batch";

    /**
     * Holds the same text as BATCH_BLOCK_BEGIN, so any line that starts with it matches both.
     */
    public static final String BATCH_BLOCK_END = "--batch";

    public static final String CHANGESET_BLOCK_END = "--changeset";

    public static final String CONTENT_ID = "content-id";

    public enum HttpMethod {
        GET("GET"),
        POST("POST"),
        PUT("PUT"),
        MERGE("MERGE"),
        DELETE("DELETE");

        private final String name;

        private HttpMethod(String name) {
            this.name = name;
        }

        /**
         * Compares names exactly and case-sensitively, so "get" or a null name returns null
         * instead of throwing.
         */
        public static HttpMethod lookup(String name) {
            for (HttpMethod method : HttpMethod.values()) {

                if (method.name.equals(name)) {
                    return method;
                }
            }
            return null;
        }
    }
}
