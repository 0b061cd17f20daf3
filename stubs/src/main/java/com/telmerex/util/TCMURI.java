/* Stand-in for the maker's util library: only the members this project calls. */
package com.telmerex.util;

import java.text.ParseException;

/**
 * A "tcm:" item identifier: <code>tcm:&lt;publication&gt;-&lt;item&gt;[-&lt;type&gt;][-v&lt;version&gt;]</code>.
 * The item type defaults to 16 (component) when omitted.
 */
public class TCMURI {

    private static final String PREFIX = "tcm:";
    private static final int DEFAULT_ITEM_TYPE = 16;

    private final int publicationId;
    private final int itemId;
    private final int itemType;
    private final int version;

    /**
     * @throws ParseException when the value is null or not a tcm URI
     */
    public TCMURI(String uri) throws ParseException {
        if (uri == null) {
            throw new ParseException("No TCM URI given", 0);
        }
        String value = uri.trim();
        if (!value.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
            throw new ParseException("Not a TCM URI: " + uri, 0);
        }
        String[] parts = value.substring(PREFIX.length()).split("-", -1);
        if (parts.length < 2 || parts.length > 4) {
            throw new ParseException("Not a TCM URI: " + uri, PREFIX.length());
        }
        int type = DEFAULT_ITEM_TYPE;
        int ver = 0;
        int next = 2;
        if (parts.length > 2 && !isVersion(parts[2])) {
            type = parseNumber(parts[2], uri);
            next = 3;
        }
        if (parts.length > next) {
            if (!isVersion(parts[next]) || parts.length > next + 1) {
                throw new ParseException("Not a TCM URI: " + uri, PREFIX.length());
            }
            ver = parseNumber(parts[next].substring(1), uri);
        }
        this.publicationId = parseNumber(parts[0], uri);
        this.itemId = parseNumber(parts[1], uri);
        this.itemType = type;
        this.version = ver;
    }

    public TCMURI(int publicationId, int itemId, int itemType, int version) {
        this.publicationId = publicationId;
        this.itemId = itemId;
        this.itemType = itemType;
        this.version = version;
    }

    private static boolean isVersion(String part) {
        return part.length() > 1 && (part.charAt(0) == 'v' || part.charAt(0) == 'V');
    }

    private static int parseNumber(String part, String uri) throws ParseException {
        try {
            return Integer.parseInt(part);
        } catch (NumberFormatException e) {
            throw new ParseException("Not a TCM URI (bad number '" + part + "'): " + uri, 0);
        }
    }

    public int getPublicationId() {
        return publicationId;
    }

    public int getItemId() {
        return itemId;
    }

    public int getItemType() {
        return itemType;
    }

    @Override
    public String toString() {
        return PREFIX + publicationId + "-" + itemId + "-" + itemType + (version > 0 ? "-v" + version : "");
    }
}
