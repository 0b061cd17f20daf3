/* Stand-in for the maker's linking library: only the members this project calls. */
package com.telmerex.linking;

/**
 * Links to a component presentation that is shown dynamically on a given page: the URL of that page.
 */
public class DynamicComponentLink {

    private final int publicationId;

    public DynamicComponentLink(int publicationId) {
        this.publicationId = publicationId;
    }

    /**
     * Unresolved when the page is not stored or the component URI cannot be parsed.
     */
    public Link getLink(String targetPageURI, String targetComponentURI, String targetTemplateURI,
            String linkTagAttributes, String linkText, boolean showTextOnFail) {
        if (LinkStorage.itemId(targetComponentURI) < 0) {
            return Link.unresolved(linkText, showTextOnFail);
        }
        String url = LinkStorage.getPageUrl(publicationId, LinkStorage.itemId(targetPageURI));
        if (url == null) {
            return Link.unresolved(linkText, showTextOnFail);
        }
        return new Link(url, null, null, linkTagAttributes, linkText, showTextOnFail);
    }
}
