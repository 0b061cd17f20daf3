/*
 * Issues signed access tokens to accounts listed in a configuration file. init reads the token
 * lifetime, the shared HMAC secret, the force-secure flag and the accounts with their optional
 * metadata into fields, and must run before doPost. doPost checks the transport and grant type and
 * takes the client id and secret either from a Basic header or from request parameters. It then
 * compares the secret with the configured password and builds the ordered attributes client_id,
 * metadata and expiresOn, which OAuth2AccessToken signs. Each outcome comes back as an
 * OAuth2ResponseMessage carrying a status code and an error word or the token.
 */
package com.telmerex.webservices.security.authentication;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.util.Base64;
import com.telmerex.util.HttpStatusCodes;

import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to handle OAuth 2 token calls.
 */
public class OAuth2AccessTokenProcessor {

	private static final Logger LOG = LoggerFactory.getLogger(OAuth2AccessTokenProcessor.class);
	
	private static final String CONFIG_FILE = "cd_webservice_conf.xml";
	private static final String CONFIG_SCHEMA = "schemas/cd_webservice_conf.xsd";

	/**
	 * Group 1 is whatever follows "OAuth" and any whitespace, and it is read as Base64 "id:secret"
	 * credentials.
	 */
	private static final Pattern AUTH_HEADER_PATTERN = Pattern.compile("OAuth(?:\\s*)(.+)");
	private static final Pattern AUTH_HEADER_SPLITTER = Pattern.compile(":");
	private static final String CLIENT_SECRET = "client_secret";
	private static final String GRANT = "grant_type";
	private static final String ALGORITHM = "HmacSHA256";
	private static final String BASIC_AUTH = "BASIC";

	private boolean forceSecure;
	private int expireSeconds;
	private SecretKey secretKey;

	/**
	 * Maps account Id to password; accountsAttributes maps the same Id to its metadata parameters.
	 */
	private Map<String, String> accounts = new HashMap<String, String>();
	private Map<String, Map<String, String>> accountsAttributes = new HashMap<String, Map<String, String>>();

	/**
	 * Reads the token settings and the accounts from the configuration file.
	 */
	public void init() throws ConfigurationException {
		Configuration configuration = new XMLConfigurationReader().readConfiguration(CONFIG_FILE, CONFIG_SCHEMA);

		// The lifetime defaults to 300 seconds when the configuration does not set it.
		expireSeconds = ConfigurationHelper.getIntValue(configuration, "/Configuration/AuthenticationServer/TokenExpireTime/@TimeInSeconds", 300);
		String sharedSecret = ConfigurationHelper.getStringValue(configuration, "/Configuration/AuthenticationServer/SharedSecret/text()", "");
		// The secret's bytes use the platform default charset and become the key for HmacSHA256
		// digests.
		secretKey = new SecretKeySpec(sharedSecret.getBytes(), ALGORITHM);
		// Defaults to true, so requests that are not secure are refused unless the configuration
		// turns this off.
		forceSecure = ConfigurationHelper.getBooleanValue(configuration, "/Configuration/AuthenticationServer/@ForceSecure", true);

		loadAccountsFromConfig(configuration);
	}

	/*
	 * Loads the configured accounts from the config file.
	 */
	private void loadAccountsFromConfig(Configuration configuration) throws ConfigurationException {
		for (Configuration account : ConfigurationHelper.getConfigurations(configuration, "/Configuration/Accounts/Account")) {
			String id = account.getAttribute("Id");
			String password = account.getAttribute("Password");
			// If two accounts share an Id, the later one replaces the earlier password.
			accounts.put(id, password);
			Configuration metadata = account.getChild("Metadata");
			if (metadata != null ) {
				Map<String, String> metadataParams = new HashMap<String, String>();
				List<Configuration> metadataConfigurations = metadata.getChildrenByName("Param");
				for (Configuration metadataParam : metadataConfigurations) {
					String name = metadataParam.getAttribute("Name");
					String value = metadataParam.getAttribute("Value");
					metadataParams.put(name, value);			
				}
				// Only accounts that have a Metadata element get an entry, which is why doPost
				// checks for null.
				accountsAttributes.put(id, metadataParams);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public OAuth2ResponseMessage doPost(boolean secure, Map parameters, String authType, String authenticationHeader) {
		LOG.debug("Received access token request.");
		if (forceSecure && !secure) {
			return new OAuth2ResponseMessage(HttpStatusCodes.BAD_REQUEST.getCode(), "access_denied");
		}
		// A request without grant_type passes; when the parameter is present, only its first value
		// is checked and it must be "authorization_code".
		if (parameters.containsKey(GRANT) && !"authorization_code".equals(((String[])parameters.get(GRANT))[0])) {
			LOG.debug("Denying unknown grant.");
			return new OAuth2ResponseMessage(HttpStatusCodes.UNATHORIZED.getCode(), "invalid_grant");
		}
		String clientId;
		String clientSecret;
		// The match is exact and case-sensitive, so only the auth type "BASIC" uses the header
		// path.
		if (BASIC_AUTH.equals(authType)) {
			Matcher matcher = AUTH_HEADER_PATTERN.matcher(authenticationHeader);
			if (matcher.matches()) {
				byte[] decoded = Base64.decode(matcher.group(1).getBytes());
				String decodedString = new String(decoded);
				// The decoded text is split at every ':', so "app:pw" gives id "app" and secret
				// "pw", while "app:p:w" gives the secret "p".
				clientId = AUTH_HEADER_SPLITTER.split(decodedString)[0];
				clientSecret = AUTH_HEADER_SPLITTER.split(decodedString)[1];
			} else {
				return new OAuth2ResponseMessage(HttpStatusCodes.BAD_REQUEST.getCode(), "access_denied");
			}
		} else {
			if (!parameters.containsKey(OAuth2AccessToken.CLIENT_ID) || !parameters.containsKey(CLIENT_SECRET)) {
				return new OAuth2ResponseMessage(HttpStatusCodes.BAD_REQUEST.getCode(), "access_denied");
			}
			// Servlet parameters are String arrays, and only the first value of each is used.
			clientId = ((String[])parameters.get(OAuth2AccessToken.CLIENT_ID))[0];
			clientSecret = ((String[])parameters.get(CLIENT_SECRET))[0];
		}
		if (!accounts.containsKey(clientId)) {
			LOG.debug("Denying unknown user: {}", clientId);
			return new OAuth2ResponseMessage(HttpStatusCodes.UNATHORIZED.getCode(), "access_denied");
		}
		if (!secretsMatch(accounts.get(clientId), clientSecret)) {
			LOG.debug("Wrong credentials for: {}", clientId);
			return new OAuth2ResponseMessage(HttpStatusCodes.UNATHORIZED.getCode(), "access_denied");
		}
		LOG.debug("Handing out token for: {}", clientId);
		// Insertion order matters because the token's digest and string are built by iterating the
		// map. A metadata key named client_id overwrites the id here, and the later expiresOn put
		// overrides any metadata value with that name.
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		attributes.put(OAuth2AccessToken.CLIENT_ID, clientId);
		// Accounts without a Metadata element have no attributes
		Map<String, String> accountAttributes = accountsAttributes.get(clientId);
		if (accountAttributes != null) {
			attributes.putAll(accountAttributes);
		}
		// With the default of 300 seconds, this adds 300000 ms to the current time.
		long expiresOn = Calendar.getInstance().getTimeInMillis() + (expireSeconds * 1000);
		attributes.put(OAuth2AccessToken.EXPIRES_ON, String.valueOf(expiresOn));
		try {
			OAuth2AccessToken accessToken = new OAuth2AccessToken(secretKey, attributes);
			// A successful response carries an empty message and reports the lifetime in seconds.
			return new OAuth2ResponseMessage(HttpStatusCodes.OK.getCode(), "", accessToken.getToken(), expireSeconds);
		} catch (GeneralSecurityException e) {
			LOG.error("Unable to create a token.", e);
			// Key or algorithm failures while signing are reported with the UNATHORIZED code.
			return new OAuth2ResponseMessage(HttpStatusCodes.UNATHORIZED.getCode(), "internal_server_error");
		}
	}

	/*
	 * Compares two secrets in time independent of where they differ.
	 */
	private static boolean secretsMatch(String expected, String actual) {
		if (expected == null || actual == null) {
			return false;
		}
		// Different lengths give a nonzero diff from the start. The loop runs over the whole
		// shorter length instead of stopping at the first mismatch; for example, "abc" against
		// "abd" gives 'c'^'d' = 7, so the result is false.
		int diff = expected.length() ^ actual.length();
		int length = Math.min(expected.length(), actual.length());
		for (int i = 0; i < length; i++) {
			diff |= expected.charAt(i) ^ actual.charAt(i);
		}
		return diff == 0;
	}
}
