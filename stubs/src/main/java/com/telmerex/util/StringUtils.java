/* Stand-in for the maker's util library: only the members this project calls. */
package com.telmerex.util;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true when the value is null or has length 0
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * @return true when every value is non-null and non-empty (false for a null or empty array)
     */
    public static boolean isNotEmpty(String... values) {
        if (values == null || values.length == 0) {
            return false;
        }
        for (String value : values) {
            if (isEmpty(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Like {@link String#substring(int)} but never throws: null in gives null, a negative begin is
     * taken as 0 and a begin past the end gives null.
     */
    public static String safeSubstring(String value, int begin) {
        if (value == null) {
            return null;
        }
        return safeSubstring(value, begin, value.length());
    }

    /**
     * Like {@link String#substring(int, int)} but never throws: null in gives null, begin is clamped
     * at 0, end at the length; a begin past the end (or past end) gives null.
     */
    public static String safeSubstring(String value, int begin, int end) {
        if (value == null) {
            return null;
        }
        int from = Math.max(begin, 0);
        int to = Math.min(end, value.length());
        if (from > value.length() || from > to) {
            return null;
        }
        return value.substring(from, to);
    }

    /**
     * Wraps the value in single quotes, as an OData string key; null stays null.
     */
    public static String addQuotations(String value) {
        if (value == null) {
            return null;
        }
        return "'" + value + "'";
    }

    /**
     * Strips one pair of surrounding single (or double) quotes; other values are returned as they
     * are.
     */
    public static String removeQuotations(String value) {
        if (value == null || value.length() < 2) {
            return value;
        }
        char first = value.charAt(0);
        if ((first == '\'' || first == '"') && value.charAt(value.length() - 1) == first) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
