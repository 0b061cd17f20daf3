/*
 * Resolves a dynamic component link: the target page URI is parsed to find its publication, a
 * DynamicComponentLink for that publication builds the link, and its string form is returned. If
 * the page URI fails to parse, the caller gets the link text or an empty string, as showTextOnFail
 * chooses.
 */
package com.telmerex.webservices.linking.adaptors;

import com.telmerex.linking.DynamicComponentLink;
import com.telmerex.linking.Link;
import com.telmerex.util.TCMURI;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper class for resolving dynamic component links (siteEdit composite links)
 */
public class DynamicComponentLinkingAdaptor {
    private static final Logger LOG = LoggerFactory.getLogger(DynamicComponentLinkingAdaptor.class);

    public static String getDynamicComponentLinkAsString(String targetPageURI, String targetComponentURI, String targetTemplateURI,
                                                         String linkTagAttributes, String linkText, boolean showTextOnFail)
    {
        try
        {
            // The publication is taken from the page URI, not the component URI, so the page URI
            // is the one that must parse here.
            TCMURI parsedDynamicComponentURI = new TCMURI(targetPageURI);
            DynamicComponentLink dynamicComponentLink = new DynamicComponentLink(parsedDynamicComponentURI.getPublicationId());
            Link resolvedLink = dynamicComponentLink.getLink(targetPageURI, targetComponentURI, targetTemplateURI, linkTagAttributes, linkText, showTextOnFail);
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
