package com.telmerex.webservices.security.authentication;

import com.telmerex.util.Base64;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an OAuth 2 access token with a set of attibutes and a digest. Can be used to validate the digest and
 * display the unique identifier as well as the attributes specified in the original request.
 */
public class OAuth2AccessToken {
    private static final Logger LOG = LoggerFactory.getLogger(OAuth2AccessToken.class);
    private static final Pattern PARAMETERS_SPLITTER = Pattern.compile("&");
    private static final Pattern PARAMETER_SPLITTER = Pattern.compile("=");
    public static final String CLIENT_ID = "client_id";
    public static final String EXPIRES_ON = "expiresOn";
    private static final String SEPARATOR = "&";
    private static final String DIGEST = "digest";
    /**
     * LinkedHashMap keeps insertion order. Both calculateDigest and toString walk the map in that
     * order, so a parsed token is re-signed over its pairs in the order they arrived.
     */
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final String digest;

    /**
     * Creates the access token from the specified attributes and calculates its digest.
     * 
     * @param key
     *            The key to use when calculating the digest.
     * @param authorizationAttributes
     *            The attributes of the access token.
     * @throws GeneralSecurityException
     */
    public OAuth2AccessToken(SecretKey key, Map<String, String> authorizationAttributes)
            throws GeneralSecurityException {
        attributes.putAll(authorizationAttributes);
        digest = calculateDigest(key);
    }

    /**
     * Loads an existing access token, parses the attributes and validates the digest.
     * 
     * @param key
     *            The key to use when calculating the digest.
     * @param token
     *            The access token to process.
     * @throws GeneralSecurityException
     *             When an error occurred that prevents the token from validating. Use this information to deduce the
     *             guilty party. Either the authentication service is misconfigured or the client, but no information
     *             should be returned to the client itself.
     */
    public OAuth2AccessToken(SecretKey key, String token) throws GeneralSecurityException {
        String foundDigest = null;

        // A token is key=value pairs joined by '&', with one pair named digest. A pair with no
        // value, such as "a=", splits to a key and an empty value.
        for (String parameters : PARAMETERS_SPLITTER.split(token)) {
            String[] parameter = PARAMETER_SPLITTER.split(parameters, 2);

            if (parameter.length >= 2) {
                if (DIGEST.equals(parameter[0])) {
                    // The digest is cut by substring, which keeps any Base64 '=' padding:
                    // "digest=abc=" gives "abc=".
                    foundDigest = parameters.substring(DIGEST.length() + 1);
                } else {
                    // All text after the first '=' is kept, and a repeated key
                    // keeps its first position but takes the later value.
                    attributes.put(parameter[0], parameter[1]);
                }
            }
        }

        // The attributes are the only input to the digest, so any changed, added or reordered pair
        // gives a different result.
        String calculatedDigest = calculateDigest(key);
        // A missing digest is rejected the same way as a wrong one. MessageDigest.isEqual checks
        // the whole array rather than stopping at the first difference.
        if (foundDigest == null
                || !MessageDigest.isEqual(calculatedDigest.getBytes(), foundDigest.getBytes())) {
            LOG.error("Digest is wrong.");
            throw new InvalidTokenException("Digest is wrong");
        } else {
            digest = foundDigest;
        }

        // Expiry is read only after the digest matched, so an unsigned expiresOn is never acted
        // on.
        if (attributes.containsKey(EXPIRES_ON)) {
            // The value is epoch milliseconds and must be numeric; otherwise Long.valueOf throws
            // NumberFormatException rather than a GeneralSecurityException.
            long expiresOn = Long.valueOf(attributes.get(EXPIRES_ON));
            if (Calendar.getInstance().getTimeInMillis() > expiresOn) {
                LOG.error("Token expired.");
                throw new InvalidTokenException("Token expired.");
            }
        } else {
            LOG.error("Missing expiresOn parameter.");
            throw new InvalidTokenException("Missing expiresOn paremeter.");
        }
    }

    /**
     * Retrieves the username of the user that the access token was generated for.
     * 
     * @return The username.
     */
    public String getUsername() {
        return attributes.get(CLIENT_ID);
    }

    /**
     * Returns the attributes.
     * 
     * @return The access token data attributes.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Returns the expiry time of this token.
     * 
     * @return The expiry time of this token, in milliseconds.
     */
    public long getExpiresOn() {
        // On a token built without expiresOn this throws NumberFormatException.
        return Long.valueOf(attributes.get(EXPIRES_ON));
    }

    /**
     * Builds a string representation suitable for use in REST services.
     * 
     * @return The token as a string.
     */
    public String getToken() {
        return toString();
    }

    /**
     * Calculates the digest for this token.
     * 
     * @param secretKey
     *            The secret key to use.
     * @return The digest of this token.
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    private String calculateDigest(SecretKey secretKey) throws NoSuchAlgorithmException, InvalidKeyException {
        // This builds the same text as toString without the trailing digest pair, so the string
        // handed out and the signed data line up.
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            if (data.length() != 0) {
                data.append(SEPARATOR);
            }
            data.append(entry.getKey()).append('=').append(entry.getValue());
        }

        // get a Mac instance for the key's algorithm and initialize with the signing key
        Mac mc = Mac.getInstance(secretKey.getAlgorithm());
        mc.init(secretKey);

        // update the hmac's state with the data
        byte[] bytes = data.toString().getBytes();
        mc.update(bytes, 0, bytes.length);

        // finalise the hmac calculation and return the result
        byte[] digest = mc.doFinal();

        return new String(Base64.encode(digest));
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            if (stringBuilder.length() != 0) {
                stringBuilder.append(SEPARATOR);
            }
            stringBuilder.append(entry.getKey()).append('=').append(entry.getValue());
        }

        // The digest pair always comes last; with no attributes the string begins with '&'.
        stringBuilder.append(SEPARATOR).append(DIGEST).append('=').append(digest);
        return stringBuilder.toString();
    }
}
