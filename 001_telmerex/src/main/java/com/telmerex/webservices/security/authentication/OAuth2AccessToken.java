package com.telmerex.webservices.security.authentication;

import com.telmerex.crypto.HashDigestUtil;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to store an OAuth 2 access token. It can take a key and attributes or a key and a token and validate the user token.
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
	 * Iteration order matters: the digest covers the entries in this order, so parsed tokens keep
	 * the order in which their fields appeared.
	 */
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final String digest;

	/**
	 * Creates OAuth access token with specified attributes.
	 * 
	 * @param key Key used to generate the digest.
	 * @param authorizationAttributes Attributes to convert to the token.
	 * @throws GeneralSecurityException Gets thrown in case of wrong encryption keys.
	 */
	public OAuth2AccessToken(SecretKey key, Map<String, String> authorizationAttributes) throws GeneralSecurityException {
		attributes.putAll(authorizationAttributes);
		digest = calculateDigest(key);
	}

	/**
	 * Decodes the token and validates the digest.
	 * 
	 * @param key Key that was used to generate the token.
	 * @param token Token to decode.
	 * @throws GeneralSecurityException Gets thrown in case of wrong encryption keys.
	 * @throws InvalidTokenException Gets thrown when the token is invalid.
	 */
	public OAuth2AccessToken(SecretKey key, String token) throws GeneralSecurityException{
		String foundDigest = null;
		for (String parameters : PARAMETERS_SPLITTER.split(token)) {
			String[] parameter = PARAMETER_SPLITTER.split(parameters, 2);
			// Fields with no '=' are skipped. For other fields all text after the first '=' is
			// kept, so "a=b=c" stores "b=c" and "a=" stores "".
			if (parameter.length >= 2) {
				if (DIGEST.equals(parameter[0])) {
					// Everything after "digest=" is taken, not parameter[1], so a digest value
					// that itself contains '=' stays whole.
					foundDigest = parameters.substring(DIGEST.length() + 1);
				} else {
					attributes.put(parameter[0], parameter[1]);
				}
			}
		}
		// The digest is recomputed over the parsed attributes, without the digest field, in their
		// parsed order. It is checked before expiry is read.
		String calculatedDigest = calculateDigest(key);
		if (!digestsMatch(calculatedDigest, foundDigest)) {
			LOG.error("Digest is wrong.");
			throw new InvalidTokenException("Digest is wrong");
		}
		digest = foundDigest;
		if (attributes.containsKey(EXPIRES_ON)) {
			long expiresOn = Long.valueOf(attributes.get(EXPIRES_ON));
			// expiresOn is in epoch milliseconds. The token is still accepted at exactly that
			// instant.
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
	 * @return Extracts and returns the username from the attributes.
	 */
	public String getUsername() {
		return attributes.get(CLIENT_ID);
	}

	/**
	 * @return Returns the attributes found in the token.
	 */
	public Map<String, String> getAttributes() {
		// This is the token's own map, not a copy.
		return attributes;
	}

	/**
	 * @return Extracts and returns the expiration time of the token.
	 */
	public long getExpiresOn() {
		return Long.valueOf(attributes.get(EXPIRES_ON));
	}

	/**
	 * @return Returns the string representation of the OAuth 2 access token.
	 */
	public String getToken() {
		return this.toString();
	}

	/*
	 * Calculates the digest of the attributes.
	 */
	private String calculateDigest(SecretKey secretKey) throws NoSuchAlgorithmException, InvalidKeyException  {
		StringBuilder data = new StringBuilder();
		// This uses the same key=value&... form as toString, minus the trailing digest field, so a
		// token's own text can be re-verified.
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			if (data.length() != 0) {
				data.append(SEPARATOR);
			}
			data.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return HashDigestUtil.calculateDigest(secretKey, data.toString().getBytes());
	}

	/*
	 * Compares two digests in time independent of where they differ.
	 */
	private static boolean digestsMatch(String expected, String actual) {
		if (expected == null || actual == null) {
			return false;
		}
		// The length difference is folded in so strings of unequal length never match. The loop
		// has no early exit and covers the shorter length.
		int diff = expected.length() ^ actual.length();
		int length = Math.min(expected.length(), actual.length());
		for (int i = 0; i < length; i++) {
			diff |= expected.charAt(i) ^ actual.charAt(i);
		}
		return diff == 0;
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
		// The digest is always appended last, e.g. "client_id=a&expiresOn=1000&digest=<d>".
		stringBuilder.append(SEPARATOR).append(DIGEST).append('=').append(digest);
		return stringBuilder.toString();
	}

}
