package com.telmerex.webservices.security.authentication;

/**
 * Class containing the OAuth2 response data.
 */
public class OAuth2ResponseMessage {

	/**
	 * Holds an OAuth error name such as "access_denied". The handler's error body reports the
	 * return code instead.
	 */
	private String message;
	private int returnCode;
	private String accessToken;
	private int expireSeconds;

	public OAuth2ResponseMessage(int returnCode, String message) {
		// Error replies carry no token and -1 as expireSeconds. The handler reads those two only
		// when the code is 200.
		this(returnCode, message, null, -1);
	}

	public OAuth2ResponseMessage(int returnCode, String message, String accessToken, int expireSeconds) {
		this.returnCode = returnCode;
		this.message = message;
		this.accessToken = accessToken;
		this.expireSeconds = expireSeconds;
	}

	/**
	 * Gets the value if set of the message.
	 * 
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Sets the value of the message.
	 * 
	 * @param message the value to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Gets the return code for the HTTP Response. This needs to return one of the HTTP status codes.
	 * 
	 * @return the returnCode
	 */
	public int getReturnCode() {
		return returnCode;
	}

	/**
	 * Sets the return code for the HTTP Response. This needs to be one of the HTTP status codes.
	 * 
	 * @param returnCode the value to set.
	 */
	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	/**
	 * @return the accessToken
	 */
	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * @param accessToken the accessToken to set
	 */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * @param expireSeconds the expireSeconds to set
	 */
	public void setExpireSeconds(int expireSeconds) {
		this.expireSeconds = expireSeconds;
	}

	/**
	 * @return the expireSeconds
	 */
	public int getExpireSeconds() {
		return expireSeconds;
	}

}
