package com.telmerex.webservices.linking.adaptors;

import com.telmerex.linking.BinaryLink;
import com.telmerex.linking.Link;
import com.telmerex.util.TCMURI;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper class for resolving binary links
 */
public class BinaryLinkingAdaptor {

    private static final Logger LOG = LoggerFactory.getLogger(BinaryLinkingAdaptor.class);

    /**
     * Processes a structure with linking details, and returns a formatted link to that component.
     *
     * @param binaryComponentURI      the component to resolve the link for
     * @param anchor               the anchor to append to the link
     * @param linkText             initial (and fallback) link text
     * @param linkTagAttributes    the attributes for the XPMEnabling tag
     * @param showTextOnFail       flag denoting if the initial text should be rendered on failure or not
     * @return          the resolved link as a string
     */
    public static String getBinaryLinkAsString(String binaryComponentURI, String anchor, String linkText,
                                               String linkTagAttributes, boolean showTextOnFail) {

        try
        {
            TCMURI parsedBinaryComponentURI = new TCMURI(binaryComponentURI);
            BinaryLink binaryLink = new BinaryLink(parsedBinaryComponentURI.getPublicationId());
            Link resolvedLink = binaryLink.getLink(binaryComponentURI, anchor, linkText, linkTagAttributes, showTextOnFail);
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

    /**
     * Processes a structure with linking details, and returns a formatted link to that component. Uses the variant id if resolved.
     *
     * @param binaryComponentURI        the component to resolve the link for
     * @param variantId                 the id of the binary variant to return
     * @param anchor                    the anchor to append to the link
     * @param linkText                  initial (and fallback) link text
     * @param linkTagAttributes         the attributes for the XPMEnabling tag
     * @param showTextOnFail            flag denoting if the initial text should be rendered on failure or not
     * @return                          the resolved link as a string
     */
    public static String getBinaryLinkAsString(String binaryComponentURI, String variantId, String anchor, String linkText,
                                               String linkTagAttributes, boolean showTextOnFail)
    {
        try
        {
            TCMURI parsedBinaryComponentURI = new TCMURI(binaryComponentURI);
            BinaryLink binaryLink = new BinaryLink(parsedBinaryComponentURI.getPublicationId());
            Link resolvedLink = binaryLink.getLink(binaryComponentURI, variantId, anchor, linkText, linkTagAttributes, showTextOnFail);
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
