/*
 * Rewrites friendly OData request paths that carry a publication identifier into a publication-id
 * form and forwards them internally, passing every other request down the filter chain unchanged.
 * The constructor reads an optional fixed publication id from the webservice configuration, and
 * init normalises the URL prefix. The first doFilter call then builds the matching pattern from
 * the request's context path and that prefix. Each matching request has its identifier resolved to
 * a publication id, and an id of -1 is answered with 404.
 */
package com.telmerex.webservices.odata;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.dynamiccontent.DynamicContent;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ODataPublicationMappingFilter implements Filter
{
	private final Logger log = LoggerFactory.getLogger(this.getClass());
	private final int hardCodedPublicationId;
	private Pattern friendlyPattern;
	private String context;
	
	public ODataPublicationMappingFilter()
	{
		Configuration configuration = null;
		
		try
		{
			configuration = new XMLConfigurationReader().readConfiguration("cd_webservice_conf.xml");
		}
		catch (ConfigurationException e)
		{
			log.error("Could not read the webservice configuration, proceeding without.", e);
		}
		
		// When the setting is absent, -1 is the default, and this class treats -1 as meaning that
		// no publication is fixed, so each identifier is looked up per request.
		hardCodedPublicationId = ConfigurationHelper.getIntValue(configuration, "/Configuration/OData/FixedPublicationId", -1);
	}
	
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
		log.info("Initializing OData friendly URL filter.");
		context = filterConfig.getInitParameter("cd_webservice_prefixed_url_path");
		
		if (context != null)
		{
			// make sure context param starts with a / and ends without
			if (!context.startsWith("/"))
				context = "/" + context;

			// For example, a parameter "ws/" becomes "/ws", so the pattern joins it after the
			// context path without a doubled slash.
			if (context.endsWith("/"))
				context = context.substring(0, context.length() - 1);
		}
		else
		{
			// there is no special context parameter on this webservice
			context = "";
		}
	}


	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest hsRequest = (HttpServletRequest)request;
		HttpServletResponse hsResponse = (HttpServletResponse)response;

        // The pattern is built lazily because the context path is only known from a request; once
        // built, it is reused for all later requests.
        if (friendlyPattern == null)
        {
            initFriendlyPattern(hsRequest);
        }

        Matcher matcher = friendlyPattern.matcher(hsRequest.getRequestURI());

        if (matcher.matches())
		{
			log.debug("Rewrite url from: {}", hsRequest.getRequestURI());
			// Group 1 is the shortest non-empty text before /odata.svc. For example, with context
			// path /app and prefix /ws, the URI /app/ws/site/odata.svc/Pages gives "site" as group
			// 1 and "/Pages" as group 2.
			int publicationId = getPublicationByIdentifier(matcher.group(1));
			
			if (publicationId == -1)
			{
				hsResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			String rewrittenUrl = ODataUrlRewriter.rewriteUrl(publicationId, context, matcher.group(2));

			log.debug("Rewrite url to:   {}", rewrittenUrl);
			// Forwarding stays inside the container, so the client keeps seeing the friendly URL.
			hsRequest.getRequestDispatcher(rewrittenUrl).forward(request, response);
		}
		else
		{
			chain.doFilter(request, response);
		}
	}
	
	/*
	 * Get the publication id for a given publication identifier.
	 */
	private int getPublicationByIdentifier(String publicationIdentifier)
	{
		log.debug("Getting publication url for: {}", publicationIdentifier);

		//If we have a hardcoded publication lets return him
		if(hardCodedPublicationId != -1)
		{
			// A configured fixed id overrides the identifier, so every friendly URL maps to that
			// same publication.
			return hardCodedPublicationId;
		}

		DynamicContent dynamic = DynamicContent.getInstance();
		
		// Get the publication id using the identifier.
		return dynamic.getPublicationIdForIdentifier(publicationIdentifier);
	}
	
	@Override
	public void destroy()
	{
		log.info("Destroying OData friendly URL filter.");
	}

    private void initFriendlyPattern(HttpServletRequest hsRequest)
    {
        String contextPath = hsRequest.getContextPath();
        friendlyPattern = Pattern.compile(contextPath + context + "/(.+?)" + "/odata.svc" + "(.*)");
    }

}
