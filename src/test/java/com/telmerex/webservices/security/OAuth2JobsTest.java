/*
 * Tests the token endpoint /token.svc and the token check on /odata.svc over HTTP, using the
 * request helpers of WebAppTestBase. Tokens come either from the endpoint through accessToken or
 * from signedToken. signedToken builds a token locally with the shared secret from
 * cd_webservice_conf.xml, so a test can choose its expiry. assertJson checks the JSON response
 * format both endpoints use, and assertRefused adds the exact WWW-Authenticate header a refused
 * OData request must carry.
 */
package com.telmerex.webservices.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.spec.SecretKeySpec;

import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.webservices.odata.WebAppTestBase;
import com.telmerex.webservices.security.authentication.OAuth2AccessToken;

import org.junit.Test;

/**
 * Jobs 21 (token servlet /token.svc) and 22 (OAuth2RequestValidator on every /odata.svc request).
 */
public class OAuth2JobsTest extends WebAppTestBase {

    private static final String FORM = "application/x-www-form-urlencoded";
    /**
     * Compared as an exact string, so the single quotes and the order of realm and error must
     * match the server's header.
     */
    private static final String REFUSED_AUTHENTICATE = "OAuth realm='Content Delivery Web service', error='invalid_grant'";

    private static HttpResponse<String> postToken(String form) throws Exception {
        return sendWithoutToken("POST", "/token.svc", FORM, form.getBytes(StandardCharsets.UTF_8));
    }

    private static void assertJson(HttpResponse<String> response, int status, String body) {
        assertEquals(status, response.statusCode());
        // Only the prefix is checked, so a charset parameter after the media type still passes;
        // the body is trimmed, so a trailing newline is allowed.
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        assertEquals("no-store", response.headers().firstValue("Cache-Control").orElse(null));
        assertEquals(body, response.body().trim());
    }

    private static void assertRefused(HttpResponse<String> response) {
        assertJson(response, 401, "{\"error\":\"invalid_grant\"}");
        assertEquals(REFUSED_AUTHENTICATE, response.headers().firstValue("WWW-Authenticate").orElse(null));
    }

    /** A token signed with the token server's shared secret, as OAuth2AccessTokenProcessor makes it. */
    private static String signedToken(long expiresOn) throws Exception {
        // The secret is read at run time from the same configuration file the server uses, so a
        // locally made token can only be checked if both sides agree on it.
        String secret = ConfigurationHelper.getStringValue(new XMLConfigurationReader().readConfiguration("cd_webservice_conf.xml"),
                "/Configuration/AuthenticationServer/SharedSecret/text()", "");
        // LinkedHashMap keeps the attributes in the order they are put: client id, then expiry.
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put(OAuth2AccessToken.CLIENT_ID, CLIENT_ID);
        attributes.put(OAuth2AccessToken.EXPIRES_ON, String.valueOf(expiresOn));
        return new OAuth2AccessToken(new SecretKeySpec(secret.getBytes(), "HmacSHA256"), attributes).getToken();
    }

    @Test
    public void tokenForConfiguredAccount() throws Exception {
        HttpResponse<String> response = postToken("client_id=" + CLIENT_ID + "&client_secret=" + CLIENT_SECRET);
        assertEquals(200, response.statusCode());
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        assertEquals("no-store", response.headers().firstValue("Cache-Control").orElse(null));
        // expires_in must be exactly 300, and group 1 is the token still URL-encoded and free of
        // double quotes.
        Matcher body = Pattern.compile("\\{\"access_token\":\"([^\"]+)\",\"expires_in\":300\\}").matcher(response.body().trim());
        assertTrue(response.body(), body.matches());
        // URL-encoded: client_id=demo-client&role=reader&expiresOn=<ms>&digest=<HMAC>
        String token = URLDecoder.decode(body.group(1), StandardCharsets.UTF_8);
        // The role is pinned to reader for the configured client; the digest is only checked to be
        // non-blank.
        assertTrue(token, token.matches("client_id=demo-client&role=reader&expiresOn=\\d+&digest=\\S+"));
    }

    @Test
    public void tokenRefusedForWrongSecretOrMissingClientId() throws Exception {
        // A wrong secret must give 401 and a missing client_id 400, each with the status number as
        // a string in the error field.
        assertJson(postToken("client_id=" + CLIENT_ID + "&client_secret=wrong"), 401, "{\"error\":\"401\"}");
        assertJson(postToken("client_secret=" + CLIENT_SECRET), 400, "{\"error\":\"400\"}");
    }

    @Test
    public void requestWithTokenIsServed() throws Exception {
        String token = accessToken();
        // The same token must be accepted both in the Authorization header with the OAuth scheme
        // and, URL-encoded so it stays one value, as the oauth_token query parameter.
        HttpResponse<String> header = sendWithoutToken("GET", "/odata.svc/", null, null, "Authorization", "OAuth " + token);
        assertEquals(200, header.statusCode());
        assertTrue(header.body(), header.body().contains("<service"));
        HttpResponse<String> parameter = sendWithoutToken("GET",
                "/odata.svc/?oauth_token=" + URLEncoder.encode(token, StandardCharsets.UTF_8), null, null);
        assertEquals(200, parameter.statusCode());
        assertTrue(parameter.body(), parameter.body().contains("<service"));
    }

    @Test
    public void requestWithoutValidTokenIsRefused() throws Exception {
        assertRefused(sendWithoutToken("GET", "/odata.svc/", null, null));
        // Altering the role after the token was issued must get it refused.
        assertRefused(get("/odata.svc/", "Authorization", "OAuth " + accessToken().replace("role=reader", "role=editor")));
        // signedToken sets the expiry directly; one minute in the past must be refused.
        assertRefused(get("/odata.svc/", "Authorization", "OAuth " + signedToken(System.currentTimeMillis() - 60000)));
        // the same token with a later expiresOn is served: it is the expiry that refuses the one above
        assertEquals(200, get("/odata.svc/", "Authorization", "OAuth " + signedToken(System.currentTimeMillis() + 60000)).statusCode());
    }
}
