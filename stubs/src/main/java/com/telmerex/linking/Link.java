/* Stand-in for the maker's linking library: only the members this project calls. */
package com.telmerex.linking;

/**
 * A resolved or unresolved link; {@link #toString()} renders it.
 * <ul>
 * <li>resolved: <code>&lt;a href="URL[?parameters][#anchor]"[ linkTagAttributes]&gt;linkText&lt;/a&gt;</code></li>
 * <li>unresolved: the link text when showTextOnFail, else ""</li>
 * </ul>
 */
public class Link {

    private final String url;
    private final String anchor;
    private final String parameters;
    private final String linkTagAttributes;
    private final String linkText;
    private final boolean showTextOnFail;

    /**
     * @param url the target URL, null when the link could not be resolved
     */
    Link(String url, String anchor, String parameters, String linkTagAttributes, String linkText, boolean showTextOnFail) {
        this.url = url;
        this.anchor = anchor;
        this.parameters = parameters;
        this.linkTagAttributes = linkTagAttributes;
        this.linkText = linkText;
        this.showTextOnFail = showTextOnFail;
    }

    static Link unresolved(String linkText, boolean showTextOnFail) {
        return new Link(null, null, null, null, linkText, showTextOnFail);
    }

    @Override
    public String toString() {
        String text = linkText == null ? "" : linkText;
        if (url == null) {
            return showTextOnFail ? text : "";
        }
        StringBuilder href = new StringBuilder(url);
        String query = strip(parameters, '?');
        if (query.length() > 0) {
            href.append(url.indexOf('?') < 0 ? '?' : '&').append(query.startsWith("&") ? query.substring(1) : query);
        }
        String fragment = strip(anchor, '#');
        if (fragment.length() > 0) {
            href.append('#').append(fragment);
        }
        StringBuilder result = new StringBuilder("<a href=\"").append(href.toString().replace("\"", "&quot;")).append('"');
        String attributes = linkTagAttributes == null ? "" : linkTagAttributes.trim();
        if (attributes.length() > 0) {
            result.append(' ').append(attributes);
        }
        return result.append('>').append(text).append("</a>").toString();
    }

    /* Trimmed value without one leading marker character; "" for null. */
    private static String strip(String value, char marker) {
        if (value == null) {
            return "";
        }
        String result = value.trim();
        return result.length() > 0 && result.charAt(0) == marker ? result.substring(1) : result;
    }
}
