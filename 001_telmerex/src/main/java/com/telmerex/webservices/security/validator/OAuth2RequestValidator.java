package com.telmerex.webservices.security.validator;

import com.telmerex.ambientdata.AmbientDataConfig;
import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.claimstore.ClaimType;
import com.telmerex.ambientdata.web.RequestValidator;
import com.telmerex.ambientdata.web.WebClaims;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.security.UnauthorizedException;
import com.telmerex.webservices.security.authentication.OAuth2AccessToken;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request validator implementation which handles OAuth2 requests.
 */
public class OAuth2RequestValidator implements RequestValidator {

    private static final Logger LOG = LoggerFactory.getLogger(OAuth2RequestValidator.class);
    /**
     * Matches the whole header value: "OAuth", optional whitespace, then at least one character as
     * the token, so "OAuth abc" yields "abc". A bare "OAuth" or another scheme does not match and
     * gives null.
     */
    private static final Pattern ACCESS_TOKEN_PATTERN = Pattern.compile("OAuth(?:\\s*)(.+)"); //$NON-NLS-1$
    private static final String ALGORITHM = "HmacSHA256";
    public static final String ATTRIBUTES_URI_PREFIX = "taf:claim:contentdelivery:webservice:client:";
    
    private SecretKey secretKey;

    /**
     * Default constructor.
     */
    public OAuth2RequestValidator() throws ConfigurationException {
        AmbientDataConfig ambientDataConfig = AmbientDataContext.getAmbientDataConfig();
        // Without ambient data configuration there is no secret to verify tokens with, so
        // construction fails.
        if (ambientDataConfig != null) {
            String sharedSecret = ambientDataConfig.getSharedSecret();
            // The HMAC-SHA256 key is built once per validator from the shared secret and reused
            // for every request.
            secretKey = new SecretKeySpec(sharedSecret.getBytes(), ALGORITHM);
        } else {
            throw new ConfigurationException("Ambient Data framework configuration was not properly initialized!"); //$NON-NLS-1$
        }
        
    }

    /**
     * Tries validating the current request, and in the case it is a valid OAuth2 request,
     * stores the decoded token data in the specified claim store.
     * 
     * @param claimStore the current request's claim store
     * @throws UnauthorizedException in case of an invalid access token
     */
    @Override
    public void validate(ClaimStore claimStore) throws UnauthorizedException {
        try {
            String token = retrieveAccessToken(claimStore);
            OAuth2AccessToken accessToken = new OAuth2AccessToken(secretKey, token);
            for (String key : accessToken.getAttributes().keySet()) {
              // Each token attribute becomes a read-only claim, e.g. key "client_id" is stored
              // under "taf:claim:contentdelivery:webservice:client:client_id".
              claimStore.put(URI.create(ATTRIBUTES_URI_PREFIX+key),accessToken.getAttributes().get(key),ClaimType.READ_ONLY);
            }
        } catch (GeneralSecurityException e) {
            LOG.debug("Unauthorized: " + e.getMessage());
            throw new UnauthorizedException(e);
        }
    }

    /**
     * Writes the OAuth2 error response to the servlet response
     * @param response the current response
     */
    @Override
    public void handleUnauthorizedRequest(HttpServletResponse response) {
        writeOAuth2ErrorResponse(response, HttpServletResponse.SC_UNAUTHORIZED, "invalid_grant");
    }

    /**
     * Writes the OAuth2 error response to the servlet response
     * @param response current response
     * @param errorStatus HTTP status which should be set
     * @param errorCode error code which should be returned
     */
    private static void writeOAuth2ErrorResponse(HttpServletResponse response, int errorStatus, String errorCode) {
        // no-store keeps clients and proxies from caching the error.
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("WWW-Authenticate", "OAuth realm='Content Delivery Web service', error='" + errorCode + "'");
        response.setContentType("application/json");
        // Headers and status are set before the body is written, because they cannot change once
        // the response is committed.
        response.setStatus(errorStatus);
        try {
            response.getWriter().print("{\"error\":\"" + errorCode + "\"}");
        } catch (IOException e) {
            LOG.error("Error writing the error response body.", e);
        }
    }

    /**
     * Retrieves the OAuth2 access token from either the authorization header or the request parameter
     * @param claimStore the current claim store
     * @return access token
     * @throws UnauthorizedException in case of no access token
     */
    private static String retrieveAccessToken(ClaimStore claimStore) throws UnauthorizedException {
        // The header takes precedence. The oauth_token parameter is consulted only when no
        // matching Authorization header is found.
        String token = retrieveAccessTokenFromHeader(claimStore);
        if (token == null) {
            token = retrieveAccessTokenFromParameters(claimStore);
        }
        if (token != null) {
            return token;
        } else {
            throw new UnauthorizedException("No access token found."); //$NON-NLS-1$
        }
    }

    /**
     * Retrieves the access token from the authorization header.
     * @param claimStore the current claim store
     * @return access token or null if not found
     */
    private static String retrieveAccessTokenFromHeader(ClaimStore claimStore) {
        Map requestHeaders = claimStore.get(WebClaims.REQUEST_HEADERS, Map.class);
        // Headers are looked up by the lower-case name "authorization" only.
        Object aoRequestHeader = requestHeaders != null ? requestHeaders.get("authorization") : null;
                
        if (aoRequestHeader != null) {
            String[] headerValues = (String[]) aoRequestHeader;
            if (headerValues.length > 0) {
                // Only the first Authorization value is examined.
                Matcher m = ACCESS_TOKEN_PATTERN.matcher(headerValues[0]);
                if (m.matches()) {
                    return m.group(1);
                }
            }
        }

        return null;
    }

    /**
     * Retrieves the access token from the request parameters.
     * @param claimStore the current claim store
     * @return access token or null if not found
     */
    private static String retrieveAccessTokenFromParameters(ClaimStore claimStore) {
        Map requestParameters = claimStore.get(WebClaims.REQUEST_PARAMETERS, Map.class);
        if (requestParameters != null) {

            Object aoTokenParameter = requestParameters.get("oauth_token");
            if (aoTokenParameter != null) {
                String[] parameterValues = (String[]) aoTokenParameter;
                if (parameterValues.length > 0) {
                    // Only the first oauth_token value is used.
                    return parameterValues[0];
                }
            }
        }
        return null;
    }
    
}
