/* Stand-in for the maker's linking library: only the members this project calls. */
package com.telmerex.linking;

import com.telmerex.storage.PageMeta;

import java.util.List;

/**
 * Links to a component: the URL of a page that shows it (from the stored page links). The source page
 * is preferred when it shows the component; otherwise the page whose presentation has the highest
 * template priority. Presentations with the excluded template do not count.
 */
public class ComponentLink {

    private final int publicationId;

    public ComponentLink(int publicationId) {
        this.publicationId = publicationId;
    }

    /**
     * @param showAnchor when true the link gets the anchor "#&lt;component item id&gt;"
     */
    public Link getLink(String sourcePageURI, String targetComponentURI, String excludeTemplateURI,
            String linkTagAttributes, String linkText, boolean showTextOnFail, boolean showAnchor) {
        int componentId = LinkStorage.itemId(targetComponentURI);
        if (componentId < 0) {
            return Link.unresolved(linkText, showTextOnFail);
        }
        List<PageMeta> pages = LinkStorage.getPagesWithComponent(publicationId, componentId,
                LinkStorage.itemId(excludeTemplateURI));
        int sourcePageId = LinkStorage.itemId(sourcePageURI);
        PageMeta target = null;
        for (PageMeta page : pages) {
            if (page.getItemId() == sourcePageId && hasUrl(page)) {
                target = page;
                break;
            }
            if (target == null && hasUrl(page)) {
                target = page;
            }
        }
        if (target == null) {
            return Link.unresolved(linkText, showTextOnFail);
        }
        String anchor = showAnchor ? String.valueOf(componentId) : null;
        return new Link(target.getUrl().trim(), anchor, null, linkTagAttributes, linkText, showTextOnFail);
    }

    private static boolean hasUrl(PageMeta page) {
        return page.getUrl() != null && page.getUrl().trim().length() > 0;
    }
}
