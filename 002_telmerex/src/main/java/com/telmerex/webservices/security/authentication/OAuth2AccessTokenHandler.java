/*
 * Servlet that hands each POST to a token processor and writes the outcome as JSON. The processor
 * is built once in init, which must run before doPost because the handler field is only set there.
 * doPost passes four values to the processor: whether the connection is secure, the request
 * parameters, the auth type and the "Authentication" header. It then writes the returned status
 * and either the URL-encoded access token with its lifetime or an error body.
 */
package com.telmerex.webservices.security.authentication;

import com.telmerex.configuration.ConfigurationException;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Is an HTTP servlet which will receive OAuth 2.0 post request messages and give a response. It returns an access token
 * when the token processor accepts the request.
 */
public class OAuth2AccessTokenHandler extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(OAuth2AccessTokenHandler.class);

    private OAuth2AccessTokenProcessor handler;

    /**
     * Initializes the class. Creates and initializes the access token processor.
     */
    @Override
    public void init() throws ServletException {
        try {
            // One processor instance serves every request to this servlet.
            handler = new OAuth2AccessTokenProcessor();
            handler.init();
        } catch (ConfigurationException e) {
            // A configuration failure is wrapped so that servlet initialisation fails.
            throw new ServletException(e);
        }
    }

    @Override
    protected void doPost(HttpServletRequest hsRequest, HttpServletResponse hsResponse) throws ServletException {
        OAuth2ResponseMessage responseMessage = handler.doPost(hsRequest.isSecure(), hsRequest.getParameterMap(),
                hsRequest.getAuthType(), hsRequest.getHeader("Authentication"));

        hsResponse.setHeader("Cache-Control", "no-store"); // "no-store". Ref OAuth2 spec
        hsResponse.setContentType("application/json");
        // The status is set before any body is written, since it cannot change once the response
        // is committed.
        hsResponse.setStatus(responseMessage.getReturnCode());

        try {
            if (responseMessage.getReturnCode() == javax.servlet.http.HttpServletResponse.SC_OK) {
                // URL-encoding turns the token's '=' and '&' into %3D and %26, so "a=1&digest=x"
                // is sent as "a%3D1%26digest%3Dx"; expires_in is written unquoted as a number.
                hsResponse.getWriter().println("{\"access_token\":\"" + URLEncoder.encode(responseMessage.getAccessToken(), "UTF-8") + "\",\"expires_in\":" + responseMessage.getExpireSeconds() + "}");
            } else {
                // The error value is the numeric return code as a string, for example
                // {"error":"400"}.
                hsResponse.getWriter().print("{\"error\":\"" + responseMessage.getReturnCode() + "\"}");
            }
        } catch (IOException e) {
            // The status is already set, so a write failure is only logged.
            LOG.error("Error writing the error response body.", e);
        }

    }

    @Override
    public String getServletInfo() {
        return "SDL Telmerex OAuth 2.0 Token Servlet.";
    }

}
