package com.telmerex.webservices.linking.adaptors;

import com.telmerex.linking.Link;
import com.telmerex.linking.PageLink;
import com.telmerex.util.TCMURI;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper class for resolving page links
 */
public class PageLinkingAdaptor {

    private static final Logger LOG = LoggerFactory.getLogger(PageLinkingAdaptor.class);

    /**
     * Processes a structure with linking details, and returns a formatted link to the specified page.
     *
     * @param targetPageURI the uri of the page to link to
     * @param anchor the anchor to append to the link output
     * @param linkText             initial (and fallback) link text
     * @param linkTagAttributes    the attributes for the XPMEnabling tag
     * @param showTextOnFail       flag denoting if the initial text should be rendered on failure or not
     * @param parameters any parameters for the link
     * @return the resolved link as a string
     */
    public static String getPageLinkAsString(String targetPageURI, String anchor, String linkTagAttributes,
                                                  String linkText, boolean showTextOnFail, String parameters) {

        try
        {
            LOG.debug("Parsing: {}", targetPageURI);

            TCMURI parsedTargetComponentURI = new TCMURI(targetPageURI);
            LOG.debug("Parsed TCMURI: {}", parsedTargetComponentURI.toString());
            PageLink pageLink = new PageLink(parsedTargetComponentURI.getPublicationId());
            Link resolvedLink = pageLink.getLink(targetPageURI, anchor, linkTagAttributes, linkText, showTextOnFail, parameters);
            return resolvedLink.toString();
        }
        catch (ParseException e) {
            LOG.error("Unable to parse target pageURI for link resolving", e);
            if (showTextOnFail) {
                return linkText;
            }
            return "";
        }
    }
}
