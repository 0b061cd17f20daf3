/* Stand-in for the maker's linking library: only the members this project calls. */
package com.telmerex.linking;

/**
 * Links to a binary: the URL of a stored variant of it.
 */
public class BinaryLink {

    private final int publicationId;

    public BinaryLink(int publicationId) {
        this.publicationId = publicationId;
    }

    /**
     * Links to the default variant (or, when none is stored as default, the variant with the lowest id).
     */
    public Link getLink(String binaryURI, String anchor, String linkText, String linkTagAttributes, boolean showTextOnFail) {
        return getLink(binaryURI, null, anchor, linkText, linkTagAttributes, showTextOnFail);
    }

    /**
     * @param variantId the variant id; empty or "default" means the default variant
     */
    public Link getLink(String binaryURI, String variantId, String anchor, String linkText, String linkTagAttributes,
            boolean showTextOnFail) {
        String variant = variantId == null || variantId.trim().length() == 0 || "default".equals(variantId.trim())
                ? LinkStorage.DEFAULT_VARIANT_ID : variantId.trim();
        String url = LinkStorage.getBinaryUrl(publicationId, LinkStorage.itemId(binaryURI), variant);
        if (url == null) {
            return Link.unresolved(linkText, showTextOnFail);
        }
        return new Link(url, anchor, null, linkTagAttributes, linkText, showTextOnFail);
    }
}
