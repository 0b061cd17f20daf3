package com.telmerex.webservices.linking.adaptors;

import com.telmerex.linking.ComponentLink;
import com.telmerex.linking.Link;
import com.telmerex.util.TCMURI;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper class for resolving component links
 */
public class ComponentLinkingAdaptor {

    private static final Logger LOG = LoggerFactory.getLogger(ComponentLinkingAdaptor.class);

    /**
     * Processes a structure with linking details, and returns a formatted link to that component.
     *
     * @param sourcePageURI the page the link originates from (if calling from a Component presentation)
     * @param targetComponentURI the component to resolve the link for
     * @param excludeTemplateURI the excludeTemplateURI (if resolving for a ComponentPresentation
     * @param linkText      initial (and fallback) link text
     * @param showTextOnFail flag denoting if the initial text should be rendered on failure or not
     * @return the resolved link as a string
     */
    public static String getComponentLinkAsString(String sourcePageURI, String targetComponentURI, String excludeTemplateURI,
                                                  String linkTagAttributes, String linkText, boolean showTextOnFail, boolean showAnchor) {
        try
        {
            TCMURI parsedTargetComponentURI = new TCMURI(targetComponentURI);
            ComponentLink componentLink = new ComponentLink(parsedTargetComponentURI.getPublicationId());
            Link resolvedLink = componentLink.getLink(sourcePageURI, targetComponentURI, excludeTemplateURI, linkTagAttributes,
                    linkText, showTextOnFail, showAnchor);
            return resolvedLink.toString();
        }
        catch (ParseException e) {
            LOG.error("Unable to parse target componenturi for link resolving", e);
            if (showTextOnFail) {
                return linkText;
            }
            return "";
        }
    }

}
