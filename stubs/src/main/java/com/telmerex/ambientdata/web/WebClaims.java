/* Stand-in for the maker's ambient data library: only the members this project calls. */
package com.telmerex.ambientdata.web;

import java.net.URI;

/**
 * The claims the ambient data filter fills for every request (all read-only), and the response
 * header claim that request code may add.
 */
public final class WebClaims {

    /** Map&lt;String,String[]&gt;: request headers, keys in lower case. */
    public static final URI REQUEST_HEADERS = URI.create("taf:claim:web:request:headers");
    /** Map&lt;String,String[]&gt;: request parameters. */
    public static final URI REQUEST_PARAMETERS = URI.create("taf:claim:web:request:parameters");
    /** Map&lt;String,String&gt;: cookie name to value. */
    public static final URI REQUEST_COOKIES = URI.create("taf:claim:web:request:cookies");
    /** String: the request URL without the query string. */
    public static final URI REQUEST_FULL_URL = URI.create("taf:claim:web:request:fullurl");
    /** Map&lt;String,String&gt;: CGI-style server variables (REQUEST_METHOD, QUERY_STRING, REMOTE_ADDR). */
    public static final URI SERVER_VARIABLES = URI.create("taf:claim:web:server:variables");
    /** Map&lt;String,String&gt;: headers to add to the response (put by request code). */
    public static final URI RESPONSE_HEADERS = URI.create("taf:claim:web:response:headers");

    private WebClaims() {
    }
}
