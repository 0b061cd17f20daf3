/*
 * A servlet front end for access token requests: init builds an OAuth2AccessTokenProcessor and
 * loads its configuration, and doPost hands the request's secure flag, parameter map, auth type
 * and "Authentication" header to that processor. It then turns the returned OAuth2ResponseMessage
 * into the HTTP status and a small JSON body. init has to run before doPost, because the processor
 * field is only set there.
 */
package com.telmerex.webservices.security.authentication;

import com.telmerex.configuration.ConfigurationException;
import com.telmerex.util.HttpStatusCodes;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to handle OAuth 2 token calls.
 */
public class OAuth2AccessTokenHandler extends HttpServlet {

	private static final Logger LOG = LoggerFactory.getLogger(OAuth2AccessTokenHandler.class);
	
	private static final long serialVersionUID = 1L;

	private OAuth2AccessTokenProcessor handler;

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public OAuth2AccessTokenHandler() {
		super();
	}

	/**
	 * @see javax.servlet.Servlet#init()
	 */
	@Override
	public void init() throws ServletException {
		try {
			handler = new OAuth2AccessTokenProcessor();
			handler.init();
		} catch (ConfigurationException e) {
			// Wrapping the configuration error makes the container see a failed init, so the
			// servlet does not serve requests with an unset processor.
			throw new ServletException(e);
		}
	}

	/**
	 * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void doPost(HttpServletRequest hsRequest, HttpServletResponse hsResponse) throws ServletException {
		OAuth2ResponseMessage responseMessage = handler.doPost(hsRequest.isSecure(), hsRequest.getParameterMap(), hsRequest.getAuthType(),
				hsRequest.getHeader("Authentication"));
		// Token responses carry credentials, so caches are told not to keep them.
		hsResponse.setHeader("Cache-Control", "no-store");
		hsResponse.setContentType("application/json");
		hsResponse.setStatus(responseMessage.getReturnCode());
		try {
			// Only an OK status gets a token body; every other code takes the error branch.
			if (responseMessage.getReturnCode() == HttpStatusCodes.OK.getCode()) {
				// The token is URL-encoded as UTF-8, so its '&' and '=' separators arrive as %26
				// and %3D; expires_in is the configured lifetime in seconds.
				hsResponse.getWriter().println(
						"{\"access_token\":\"" + URLEncoder.encode(responseMessage.getAccessToken(), "UTF-8") + "\",\"expires_in\":"
								+ responseMessage.getExpireSeconds() + "}");
			} else {
				// The error value is the numeric status code, not the response message text.
				hsResponse.getWriter().print("{\"error\":\"" + responseMessage.getReturnCode() + "\"}");
			}
		} catch (IOException e) {
			// The status is already set at this point, so a failed write is only logged.
			LOG.error("Error writing the error response body.", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.GenericServlet#getServletInfo()
	 */
	@Override
	public String getServletInfo() {
		return "SDL Telmerex OAuth 2.0 Token Servlet.";
	}

}
