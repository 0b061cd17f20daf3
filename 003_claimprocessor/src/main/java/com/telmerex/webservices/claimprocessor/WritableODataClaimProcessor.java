package com.telmerex.webservices.claimprocessor;

import com.telmerex.ambientdata.AmbientDataException;
import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.processing.ClaimProcessor;
import com.telmerex.ambientdata.web.WebClaims;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.model.session.PreviewSession;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.storage.session.SessionManagerImpl;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.QueryException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.ODataInputParser;

import java.net.URI;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Claim Processor for the Content Delivery Web Services, which is active when the Session Wrapper is configured.
 * <p>
 * It is responsible for adding the "taf:claim:contentdelivery:webservice:post:allowed" claim.
 * </p>
 * <p>
 * This claim is added when:
 * <ul>
 * <li>A HTTP header "X-Preview-Session-Token" (or cookie "preview-session-token") with a valid token is set at the beginning of the request.</li>
 * <li>A non-GET preview web service call without a token is detected at the beginning of the request; a new session is then created.</li>
 * </ul>
 * </p>
 * <p>
 * In both cases the "X-Preview-Session-Token" HTTP header is added to the response headers.
 * </p>
 */
public class WritableODataClaimProcessor implements ClaimProcessor {
    /**
     * HTTP header name that is used to authenticate a session for write operations.
     */
    public static final String PREVIEW_SESSION_TOKEN_HTTPHEADER = "X-Preview-Session-Token";
    /**
     * Cookie name that is used to authenticate a session for write operations.
     */
    public static final String PREVIEW_SESSION_TOKEN_COOKIENAME = "preview-session-token";

    private final Logger log = LoggerFactory.getLogger(WritableODataClaimProcessor.class);

    private static volatile boolean processorInitialized = false;
    private static volatile boolean sessionWrapperAvailable = false;

    /**
     * The name of the claim added to the ClaimStore if a request should be allowed to perform POST, PUT, PATCH, MERGE and DELETE operations.
     */
    public static final URI POST_ALLOWED_CLAIM = URI.create("taf:claim:contentdelivery:webservice:post:allowed");

    public void onRequestEnd(ClaimStore claimStore) throws AmbientDataException {
        log.debug("Removing sessionId claim from ClaimStore!");
        claimStore.remove(SessionManagerImpl.PREVIEW_SESSION_ID_CLAIM);
    }

    public void onRequestStart(ClaimStore claimStore) throws AmbientDataException {
        guaranteeInitialized();

        if (sessionWrapperAvailable) { // check whether session wrapper is available
            boolean shouldSetPostClaim = false;

            try {
                String token = getToken(claimStore);
                if (token != null) {
                    // Request is having token on it. Authenticate.
                    PreviewSession session = SessionManagerFactory.getSessionManager().handleIncomingToken(token);
                    if (session != null) {
                        // Token is valid
                        addSessionTokenToClaimStore(claimStore, token);
                        shouldSetPostClaim = true;
                    }
                } else if (isPreviewWebserviceCall(claimStore) && !isGetRequest(claimStore)) {
                    // Non-GET preview web service request without a token. Send a new token with the response.
                    String newSessionToken = SessionManagerFactory.getSessionManager().createNewSession();
                    log.debug("Created new session for webservice call.");
                    addSessionTokenToClaimStore(claimStore, newSessionToken);
                    shouldSetPostClaim = true;
                }
            } catch (SessionHandlingException e) {
                log.debug("Session exception: " + e.getMessage());
            }

            if (shouldSetPostClaim) {
                if (!claimStore.contains(POST_ALLOWED_CLAIM)) {
                    // Allow the request to do POST, PUT, PATCH, MERGE and DELETE operations.
                    claimStore.put(POST_ALLOWED_CLAIM, true);
                }
            }
        } else {
            log.info("No session wrapper is installed, not allowing modification operations");
        }
    }

    /**
     * This method is called at the start of a session. Nothing is done here.
     */
    public void onSessionStart(ClaimStore claimStore) throws AmbientDataException {
    }

    /**
     * Checks whether the request is a preview web service call, i.e. a $batch request or a request for a
     * non-property resource with the "CD_CORE" functional name.
     * 
     * @param claimStore
     *            Claim Store which is used to collect running transaction info.
     * @return true if it is a preview web service call; otherwise false.
     */
    private Boolean isPreviewWebserviceCall(ClaimStore claimStore) {
        // Check full url
        String fullUrl = (String) claimStore.get(WebClaims.REQUEST_FULL_URL);
        if (fullUrl != null && fullUrl.contains("/odata.svc")) { // check possibility for faster string search
            try {
                // Check resource path
                int idx = (fullUrl.lastIndexOf("/odata.svc") + "/odata.svc".length()) + 1; // 1 for '/' after /odata.svc
                String resourcePath = StringUtils.safeSubstring(fullUrl, idx);
                if (resourcePath != null) {
                    if ("$batch".equals(resourcePath)) {
                        return true;
                    }
                    if (resourcePath.endsWith("/$value")) {
                        resourcePath = resourcePath.substring(0, resourcePath.length() - "/$value".length());
                    }

                    ODataInputElement element = ODataInputParser.parse(resourcePath);
                    if (element != null && element.getType() != ODataInputElementType.ODATA_PROPERTY) {
                        if(element.getType().getFunctionalName().equals("CD_CORE")) {
                                return true;
                            }
                        }
                    }
            } catch (QueryException e) {
                log.error("Resource path is not valid!", e.getMessage());
            } catch (ParseException e) {
                log.error("Resource path is not valid!", e.getMessage());
            }
        }
        return false;
    }

    /**
     * Call to initialize the status of this claim processor.
     */
    public static void guaranteeInitialized() {
        if (!processorInitialized) {
            checkSessionWrapperAvailability();
        }
    }

    public static boolean isSessionWrapperAvailable() {
        return sessionWrapperAvailable;
    }

    /**
     * To be called to force this class to re-read the configuration.
     */
    public static synchronized void reloadClaimProcessorConfig() {
        processorInitialized = false;
    }

    private static synchronized void checkSessionWrapperAvailability() {
        Configuration config = StorageManagerFactory.getConfiguration();
        Configuration sessionWrapperConfig = ConfigurationHelper.getConfiguration(config,
            "/Configuration/Global/Storages/Wrappers/Wrapper[@Name='SessionWrapper']");
        sessionWrapperAvailable = sessionWrapperConfig != null;
        processorInitialized = true;
    }

    /**
     * Retrieves token from request headers (X-Preview-Session-Token) or cookies (preview-session-token).
     */
    private static String getToken(ClaimStore claimStore) {
        Map<String, String[]> headers = (Map<String, String[]>) claimStore.get(WebClaims.REQUEST_HEADERS);
        Map<String, String> cookies = (Map<String, String>) claimStore.get(WebClaims.REQUEST_COOKIES);

        if (headers != null && headers.containsKey(PREVIEW_SESSION_TOKEN_HTTPHEADER.toLowerCase())) {
            return headers.get(PREVIEW_SESSION_TOKEN_HTTPHEADER.toLowerCase())[0];
        } else if (cookies != null && cookies.containsKey(PREVIEW_SESSION_TOKEN_COOKIENAME)) {
            return cookies.get(PREVIEW_SESSION_TOKEN_COOKIENAME);
        }

        return null;
    }

    /**
     * Checks whether it is a GET request or not
     * 
     * @param claimStore
     *            Claim Store which is used to collect running transaction info.
     */
    private static boolean isGetRequest(ClaimStore claimStore) {
        boolean isGetRequest;
        Object serverVariables = claimStore.get(WebClaims.SERVER_VARIABLES);
        if (serverVariables != null) {
            Map<String, String> serverVariablesMap = (Map<String, String>) serverVariables;
            String requestMethod = serverVariablesMap.get("REQUEST_METHOD");
            if ("GET".equals(requestMethod)) {
                isGetRequest = true;
            } else {
                isGetRequest = false;
            }
        } else {
            isGetRequest = false;
        }
        return isGetRequest;
    }

    /**
     * Add token to response return headers
     */
    private static void addSessionTokenToClaimStore(ClaimStore claimStore, String token) {
        Map<String, String> responseHeaders = (Map<String, String>) claimStore.get(WebClaims.RESPONSE_HEADERS);
        if (responseHeaders == null) {
            responseHeaders = Collections.synchronizedMap(new HashMap<String, String>());
            claimStore.put(WebClaims.RESPONSE_HEADERS, responseHeaders, false);
        }
        responseHeaders.put(PREVIEW_SESSION_TOKEN_HTTPHEADER, token);
    }
}
