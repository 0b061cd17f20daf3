/*
 * Catches requests whose path has a publication identifier in front of /odata.svc. It turns that
 * identifier into a numeric publication id and forwards the request, as rewritten by
 * ODataUrlRewriter, to the standard OData service path; all other requests pass down the chain
 * unchanged. The constructor reads a fixed publication id from the webservice configuration, init
 * normalizes the configured URL prefix, and the first doFilter call builds the matching pattern
 * from the request's context path and that prefix. A configured fixed id takes precedence over the
 * identifier lookup, and a result of -1 means not found and gives a 404.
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

/**
 * This filter handles requests for mapped URLs. It maps a publication by identifier to the publication id.
 */
public class ODataPublicationMappingFilter implements Filter
{
    private static final Logger LOG = LoggerFactory.getLogger(ODataPublicationMappingFilter.class);

    /**
     * A value of -1 means no fixed id is configured, so each identifier is looked up; any other
     * value is used for every matched request.
     */
    private final int hardCodedPublicationId;
    private Pattern friendlyPattern;
    /**
     * Holds one leading slash and no trailing slash, or is empty, so it joins cleanly between the
     * context path and the identifier.
     */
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
            LOG.error("Could not read the webservice configuration, proceeding without.", e);
        }

        hardCodedPublicationId = ConfigurationHelper.getIntValue(configuration, "/Configuration/OData/FixedPublicationId", -1);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
    	LOG.info("Initializing OData friendly URL filter.");

        context = filterConfig.getInitParameter("cd_webservice_prefixed_url_path");
        if (context != null)
        {
            // Example: an init parameter of "api/" becomes "/api"; only one trailing slash is
            // removed.
            if (!context.startsWith("/"))
            {
                context = "/" + context;
            }
            if (context.endsWith("/"))
            {
                context = context.substring(0, context.length() - 1);
            }
        }
        else
        {
            context = "";
        }
    }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest hsRequest = (HttpServletRequest) request;
        HttpServletResponse hsResponse = (HttpServletResponse) response;
                
        // Built lazily because the context path comes from a request, and init has none.
        if (friendlyPattern == null)
        {
        	initFriendlyPattern(hsRequest);
        }

        Matcher matcher = friendlyPattern.matcher(hsRequest.getRequestURI());
        if (matcher.matches())
        {
            LOG.debug("Rewrite url from: {}", hsRequest.getRequestURI());

            // Group 1 is the identifier and group 2 is whatever follows /odata.svc, possibly
            // empty.
            int publicationId = getPublicationByIdentifier(matcher.group(1));
            if (publicationId == -1)
            {
                hsResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            String rewrittenUrl = ODataUrlRewriter.rewriteUrl(publicationId, context, matcher.group(2));
            
            LOG.debug("Rewrite url to:   {}", rewrittenUrl);

            // Forwarding stays inside the container, so the client's URL does not change and the
            // rest of the filter chain is skipped.
            hsRequest.getRequestDispatcher(rewrittenUrl).forward(request, response);
        }
        else
        {
            chain.doFilter(request, response);
        }

    }

    private int getPublicationByIdentifier(String publicationIdentifier)
    {
        LOG.debug("Getting publication url for: {}", publicationIdentifier);
        if (hardCodedPublicationId != -1)
        {
            return hardCodedPublicationId;
        }

        DynamicContent dynamic = DynamicContent.getInstance();
        return dynamic.getPublicationIdForIdentifier(publicationIdentifier);
    }

    public void destroy()
    {
    	LOG.info("Destroying OData friendly URL filter.");
    }

    private void initFriendlyPattern(HttpServletRequest hsRequest)
    {
        // Example: with context path "/cd" and prefix "/api", the request
        // "/cd/api/pub1/odata.svc/Items" gives identifier "pub1" and remainder "/Items".
        String contextPath = hsRequest.getContextPath();
        // (.+?) means minimal matching, so the identifier ends at the first /odata.svc
        friendlyPattern = Pattern.compile(contextPath + context + "/(.+?)" + "/odata.svc" + "(.*)");
    }

}
