package com.telmerex.webservices.security.validator;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.web.RequestValidator;
import com.telmerex.ambientdata.web.WebClaims;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.XMLConfigurationReader;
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
 * Validates the request for Content Web Service
 */
public class OAuth2RequestValidator implements RequestValidator {

    private static final Logger LOG = LoggerFactory.getLogger(OAuth2RequestValidator.class);
    /**
     * The whole header must match. "OAuth abc" and "OAuthabc" both give "abc", and the prefix is
     * case-sensitive.
     */
    private static final Pattern ACCESS_TOKEN_PATTERN = Pattern.compile("OAuth(?:\\s*)(.+)");
    private static final String CONFIG_FILE = "cd_ambient_conf.xml";
    private static final String CONFIG_SCHEMA = "schemas/cd_ambient_conf.xsd";
    /**
     * OAuth2AccessToken picks its Mac from the key's algorithm, so tokens must be signed with
     * HmacSHA256 over the same secret bytes.
     */
    private static final String ALGORITHM = "HmacSHA256";
    public static final String ATTRIBUTES_URI_PREFIX = "taf:claim:contentdelivery:webservice:client:";

    private SecretKey secretKey;

    /**
     * Constructs this request validator.
     * 
     * @throws ConfigurationException
     */
    public OAuth2RequestValidator() throws ConfigurationException {
        // The secret is read once here; a changed configuration takes effect only in a new
        // instance.
        Configuration configuration = new XMLConfigurationReader().readConfiguration(CONFIG_FILE, CONFIG_SCHEMA);
        String sharedSecret = ConfigurationHelper.getStringValue(configuration, "/Configuration/Security/SharedSecret/text()", "");
        secretKey = new SecretKeySpec(sharedSecret.getBytes(), ALGORITHM);
    }

    /* (non-Javadoc)
     * @see com.telmerex.ambientdata.web.RequestValidator#validate(com.telmerex.ambientdata.claimstore.ClaimStore)}
     */
    @Override
    public void validate(ClaimStore claimStore) throws UnauthorizedException {
        try {
            // A missing token throws UnauthorizedException directly and bypasses the catch below.
            String token = retrieveAccessToken(claimStore);
            // The constructor checks the digest and then the expiry; either failure arrives as a
            // GeneralSecurityException.
            OAuth2AccessToken accessToken = new OAuth2AccessToken(secretKey, token);
            for (String key : accessToken.getAttributes().keySet()) {
                // Each attribute becomes a claim under the prefix, so client_id is stored as
                // taf:claim:contentdelivery:webservice:client:client_id. A key that is not valid
                // URI text makes URI.create throw IllegalArgumentException.
                claimStore.put(URI.create(ATTRIBUTES_URI_PREFIX + key), accessToken.getAttributes().get(key), true);
            }

        } catch (GeneralSecurityException e) {
            // The reason is logged only at debug level, and the client gets only invalid_grant.
            LOG.debug("Unauthorized: " + e.getMessage());
            throw new UnauthorizedException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.telmerex.ambientdata.web.RequestValidator#handleUnauthorizedRequest(javax.servlet.http.HttpServletResponse)}
     */
    @Override
    public void handleUnauthorizedRequest(HttpServletResponse response) {
        writeOAuth2ErrorResponse(response, HttpServletResponse.SC_UNAUTHORIZED, "invalid_grant"); // "invalid_grant" Ref OAuth2 spec

    }

    /**
     * Write the requested response with an error code and error message
     * 
     * @param response the response to be served
     * @param errorStatus the status/status code for user
     * @param errorCode the error code that will be added to the response body.
     */
    private static void writeOAuth2ErrorResponse(HttpServletResponse response, int errorStatus, String errorCode) {
        response.setHeader("Cache-Control", "no-store"); // "no-store" (Ref OAuth2 spec)
        // The error code is repeated in WWW-Authenticate so clients can read it without parsing
        // the body.
        response.setHeader("WWW-Authenticate", "OAuth realm='Content Delivery Web service', error='" + errorCode + "'"); // (Ref OAuth2 spec)
        response.setContentType("application/json");
        response.setStatus(errorStatus);

        try {
            response.getWriter().print("{\"error\":\"" + errorCode + "\"}");
        } catch (IOException e) {
            LOG.error("Error writing the error response body.", e);
        }
    }

    /**
     * Retrieves the access token from the request. Looks first in the Authorization header, then in the query
     * parameters. Will return the first access token it finds.
     * 
     * @return The access token
     * @throws UnauthorizedException
     *             When there is no valid {@code Authorization} header nor an {@code oauth_token} in the query string.
     */
    private static String retrieveAccessToken(ClaimStore claimStore) throws UnauthorizedException {
        // The header wins; oauth_token is used only when the header is absent or does not match
        // the pattern.
        String token = retrieveAccessTokenFromHeader(claimStore);
        if (token == null) {
            token = retrieveAccessTokenFromParameters(claimStore);
        }
        if (token != null) {
            return token;
        } else {
            throw new UnauthorizedException("No access token found.");
        }
    }

    /**
     * Retrieves the access token from the authorization header.
     * 
     * @return The first access token found in the authorization header. {@code null} if no valid authorization header is found.
     */
    private static String retrieveAccessTokenFromHeader(ClaimStore claimStore) {
        String token = null;

        @SuppressWarnings("unchecked")
        Map<String, String[]> headers = claimStore.get(WebClaims.REQUEST_HEADERS, Map.class);
        // The lookup uses the lowercase name, so it relies on the stored header keys being
        // lowercase. Only the first value is examined.
        String[] authorizationHeader = headers != null ? headers.get("authorization") : null;

        if (authorizationHeader != null && authorizationHeader.length > 0) {
            Matcher matcher = ACCESS_TOKEN_PATTERN.matcher(authorizationHeader[0]);
            if (matcher.matches()) {
                token = matcher.group(1);
            }
        }

        return token;
    }

    /**
     * Retrieves the access token from the request query string parameters.
     * 
     * @return The value of the {@code oauth_token} parameter. {@code null} if no {@code oauth_token} is present.
     */
    private static String retrieveAccessTokenFromParameters(ClaimStore claimStore) {
        @SuppressWarnings("unchecked")
        Map<String, String[]> parameters = claimStore.get(WebClaims.REQUEST_PARAMETERS, Map.class);

        if (parameters != null) {
            String[] params = parameters.get("oauth_token");
            if (params != null && params.length > 0) {
                // Only the first oauth_token value is used when several are sent.
                return params[0];
            }
        }

        return null;
    }
}
