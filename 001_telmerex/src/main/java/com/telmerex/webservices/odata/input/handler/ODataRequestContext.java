package com.telmerex.webservices.odata.input.handler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parts of one incoming OData request that the handler and service operations need: the
 * request URL, the negotiated response media type and the query parameters (first value each).
 */
public class ODataRequestContext {

    private final String requestUrl;

    private final String baseUrl;

    private final ODataMediaType acceptMediaType;

    // Live map: parameters added later (such as the default $top) are seen by every later reader.
    private final Map<String, String> requestParams = new LinkedHashMap<>();

    public ODataRequestContext(String requestUrl, ODataMediaType acceptMediaType) {
        this.requestUrl = requestUrl;
        this.acceptMediaType = acceptMediaType;
        this.baseUrl = buildBaseUrl(requestUrl);
    }

    /**
     * Everything before the first "/odata.svc" plus "/odata.svc/", the same base the handler uses.
     * A URL without "/odata.svc" is taken as the base itself, ending in a slash.
     */
    private static String buildBaseUrl(String requestUrl) {
        String service = ODataWebserviceHandler.ODATA_SERVICE;
        int index = requestUrl.indexOf(service);
        if (index < 0) {
            return requestUrl.endsWith("/") ? requestUrl : requestUrl + "/";
        }
        return requestUrl.substring(0, index) + service + "/";
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    /**
     * @return the service root with a trailing slash, e.g. "http://host/ctx/odata.svc/"
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    public ODataMediaType getAcceptMediaType() {
        return acceptMediaType;
    }

    public void addRequestParam(String key, String value) {
        requestParams.put(key, value);
    }

    public boolean containsParam(String key) {
        return requestParams.containsKey(key);
    }

    public Map<String, String> getRequestParams() {
        return requestParams;
    }

    @Override
    public String toString() {
        return "requestUrl=" + requestUrl + ", baseUrl=" + baseUrl + ", acceptMediaType=" + acceptMediaType
                + ", requestParams=" + requestParams;
    }
}
