/* Stand-in for the maker's linking library: only the members this project calls. */
package com.telmerex.linking;

/**
 * Links to a page: the URL of the stored page.
 */
public class PageLink {

    private final int publicationId;

    public PageLink(int publicationId) {
        this.publicationId = publicationId;
    }

    /**
     * @param parameters query string added to the URL (with or without a leading "?")
     */
    public Link getLink(String targetPageURI, String anchor, String linkTagAttributes, String linkText,
            boolean showTextOnFail, String parameters) {
        String url = LinkStorage.getPageUrl(publicationId, LinkStorage.itemId(targetPageURI));
        if (url == null) {
            return Link.unresolved(linkText, showTextOnFail);
        }
        return new Link(url, anchor, parameters, linkTagAttributes, linkText, showTextOnFail);
    }
}
