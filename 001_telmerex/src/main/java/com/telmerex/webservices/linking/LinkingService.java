package com.telmerex.webservices.linking;

import com.telmerex.util.StringUtils;
import com.telmerex.webservices.linking.adaptors.BinaryLinkingAdaptor;
import com.telmerex.webservices.linking.adaptors.ComponentLinkingAdaptor;
import com.telmerex.webservices.linking.adaptors.DynamicComponentLinkingAdaptor;
import com.telmerex.webservices.linking.adaptors.PageLinkingAdaptor;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * Web service interface for resolving telmerex links
 */
@Path(value = "/linking")
public class LinkingService {

    /***
     * Given a source page template uri, target component uri, and information in the container tag, resolve the target component to
     * a link of type component link and render with the configured link renderer
     *
     * @param sourcePageURI the ct tcmUri for the page the component is rendered on (null or empty is fine if target component template not supplied
     * @param targetComponentURI the uri of the component to resolve to a link
     * @param excludeTemplateURI the ct tcmUri for the exclude template associated with the containing tag
     * @param linkTagAttributes the attributes of the container tag, given as string in form of attribute="value" attribute="value"
     * @param linkText the initial text to wrap in the link text
     * @param showTextOnFail flag denoting if the original text should be included in the link render or not
     * @param showAnchor   if true, link will contain an anchor element defined by the link tag attributes <a name="value">
     * @return the resolved link for the componnt as a string
     */
    @GET
    @Path(value = "/componentLink")
    @Produces("text/html")
    public String getComponentLinkAsString(@QueryParam(value = "sourcePageURI") String sourcePageURI,
                                           @QueryParam(value = "targetComponentURI") String targetComponentURI,
                                           @QueryParam(value = "excludeTemplateURI") String excludeTemplateURI,
                                           @DefaultValue(value = "") @QueryParam(value = "linkTagAttributes") String linkTagAttributes,
                                           @DefaultValue(value = "") @QueryParam(value = "linkText") String linkText,
                                           @DefaultValue(value="true") @QueryParam(value = "showTextOnFail") boolean showTextOnFail,
                                           @DefaultValue(value="false") @QueryParam(value = "showAnchor") boolean showAnchor) {
        return ComponentLinkingAdaptor.getComponentLinkAsString(sourcePageURI, targetComponentURI, excludeTemplateURI, linkTagAttributes,
                linkText, showTextOnFail, showAnchor);
    }

    /**
     * Given siteEdit composite link details, resolve the target component to a link of type dynamic component link and render with the configured link renderer
     *
     * @param targetPageURI the uri of the page the component will be rendered on
     * @param targetComponentURI the uri of the component for which the composite link is being resolved
     * @param targetTemplateURI the ct uri of the template the component will be rendered with
     * @param linkTagAttributes the attributes of the containing XPM enabling tag, given as a string in form of parameter="value" parameter="value"
     * @param linkText the initial text to wrap in the link string
     * @param showTextOnFail if true, initial link text should be included int he render output
     * @return the formatted composite link string
     */
    @GET
    @Path(value = "/dynamicComponentLink")
    @Produces("text/html")
    public String getDynamicComponentLinkAsString(@QueryParam(value="targetPageURI") String targetPageURI,
                                                  @QueryParam(value="targetComponentURI") String targetComponentURI,
                                                  @QueryParam(value="targetTemplateURI") String targetTemplateURI,
                                                  @DefaultValue(value="") @QueryParam(value="linkTagAttributes") String linkTagAttributes,
                                                  @DefaultValue(value="") @QueryParam(value="linkText") String linkText,
                                                  @DefaultValue(value="true") @QueryParam(value="showTextOnFail") boolean showTextOnFail) {
        return DynamicComponentLinkingAdaptor.getDynamicComponentLinkAsString(targetPageURI, targetComponentURI, targetTemplateURI, linkTagAttributes, linkText, showTextOnFail);
    }

    /**
     *
     * @param targetPageURI the uri of the page to link
     * @param anchor the anchor to append to the link.  Can be null or empty.
     * @param linkTagAttributes attributes from XPM enabling tag
     * @param linkText initial link text for the link, before processing
     * @param showTextOnFail if true, initial link text will be included on failure status
     * @param parameters any referenced link parameters
     * @return the formatted page link string
     */
    @GET
    @Path(value = "/pageLink")
    @Produces("text/html")
    public String getPageLinkAsString(@QueryParam(value = "targetPageURI") String targetPageURI,
                                      @DefaultValue(value="") @QueryParam(value = "anchor") String anchor,
                                      @DefaultValue(value="") @QueryParam(value = "linkTagAttributes") String linkTagAttributes,
                                      @DefaultValue(value="") @QueryParam(value = "linkText") String linkText,
                                      @DefaultValue(value="true") @QueryParam(value = "showTextOnFail") boolean showTextOnFail,
                                      @QueryParam(value="parameters") String parameters)
    {
        return PageLinkingAdaptor.getPageLinkAsString(targetPageURI, anchor, linkTagAttributes,
                linkText, showTextOnFail, parameters);
    }

    /**
     *
     * @param binaryComponentURI the binary component tcm uri
     * @param variantId the id of the binary variant
     * @param anchor the (optional) anchor to append to the link output
     * @param linkText initial link text for the link, before processing
     * @param linkTagAttributes attributes from XPM enabling tag
     * @param showTextOnFail if true, initial link text will be included on failure status
     * @return the formatted link string
     */
    @GET
    @Path(value = "/binaryLink")
    @Produces("text/html")
    public String getBinaryLinkAsString(@QueryParam(value = "binaryComponentURI") String binaryComponentURI,
                                        @DefaultValue(value = "") @QueryParam(value = "variantId") String variantId,
                                        @DefaultValue(value = "") @QueryParam(value = "anchor") String anchor,
                                        @DefaultValue(value = "") @QueryParam(value = "linkText") String linkText,
                                        @DefaultValue(value = "") @QueryParam(value = "linkTagAttributes") String linkTagAttributes,
                                        @DefaultValue(value = "true") @QueryParam(value = "showTextOnFail") boolean showTextOnFail)
    {
        if (StringUtils.isEmpty(variantId))
        {
           return BinaryLinkingAdaptor.getBinaryLinkAsString(binaryComponentURI, anchor, linkText, linkTagAttributes,
                   showTextOnFail);
        }
        else
        {
          return BinaryLinkingAdaptor.getBinaryLinkAsString(binaryComponentURI, variantId, anchor,
                  linkText, linkTagAttributes, showTextOnFail);
        }

    }

}
