/*
 * Holds one literal from a filter expression, classifies it on construction and converts it on
 * demand to a Java value for query parameters. The type is decided by trying integer, boolean,
 * float, quoted string and datetime in that order, and getHql returns the token unchanged. For
 * datetime literals, getValue parses the text and records whether seconds and milliseconds were
 * written; the two accessors read these flags and trigger that parse first if needed. The three
 * shared date formats are used only under the lock on SDF_MILLISECONDS.
 */
package com.telmerex.webservices.odata.input.jpql.elements.filter;

import com.telmerex.webservices.odata.input.jpql.elements.ElementBase;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterValue extends ElementBase {
    private final static Logger LOG = LoggerFactory.getLogger(FilterValue.class);

    /**
     * Matches the OData form datetime'yyyy-M-dTH:m' with optional seconds and up to six fraction
     * digits, for example datetime'2021-03-05T08:15:30.25'.
     */
    public static final Pattern DATETIME_PATTERN = Pattern.compile("datetime'[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}T[0-9]{1,2}:[0-9]{1,2}[:]*[0-9]{0,2}[\\.]*[0-9]{0,6}'");
    /**
     * Anchored copy, so a token counts as a datetime only when the whole token matches.
     */
    private static final Pattern DATETIME_WITH_START_END_PATTERN = Pattern.compile("^" + FilterValue.DATETIME_PATTERN.pattern() + "$");
    private static final DateFormat SDF_MINUTES = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
    private static final DateFormat SDF_SECONDS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * S counts milliseconds, so convertToDate first pads or cuts the fraction of a second to three
     * digits (".5" and ".500000" both become ".500"), and format writes three digits, e.g. 5 ms as
     * "005".
     */
    private static final DateFormat SDF_MILLISECONDS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * Set only by convertToDate, so they stay false for values that are not datetimes.
     */
    private boolean isMillisecondComponentSpecified = false;
    private boolean isSecondComponentSpecified = false;
    private boolean isDateValueParsed = false;

    public FilterValueType getType() {
        return type;
    }

    public enum FilterValueType {
        STRING,
        BOOLEAN,
        INTEGER,
        FLOAT,
        DATETIME,
        UNDEFINED
    }

    private String value;
    private FilterValueType type;

    public FilterValue(String value) {
        this.value = value;
        type = getTypeFromString(this.value);
    }

    public static boolean isInteger(String input) {
        LOG.debug("check if value: {} is of Integer type", input);
        try {
            Integer.parseInt(input);
            LOG.debug("value: {} is Integer", input);
            return true;
        } catch (NumberFormatException ignored) {
            LOG.debug("value: {} is not an Integer", input);
            return false;
        }
    }

    private static boolean isFloat(String input) {
        LOG.debug("check if value: {} is of Float type", input);
        try {
            Float.parseFloat(input);
            LOG.debug("value: {} is Float", input);
            return true;
        } catch (NumberFormatException ignored) {
            LOG.debug("value: {} is not Float", input);
            return false;
        }
    }

    /**
     * Order matters: "1" becomes INTEGER rather than FLOAT, "true" becomes BOOLEAN in any letter
     * case, and "2.5" reaches FLOAT. A datetime literal starts with "d", so it is never taken for
     * a quoted string.
     */
    private static FilterValueType getTypeFromString(String token) {
        if (isInteger(token)) {
            return FilterValueType.INTEGER;
        } else if (isBoolean(token)) {
            return FilterValueType.BOOLEAN;
        } else if (isFloat(token)) {
            return FilterValueType.FLOAT;
        } else if(isQuotedString(token)) {
            return FilterValueType.STRING;
        } else if (isDatetime(token)) {
            return FilterValueType.DATETIME;
        } else return FilterValueType.UNDEFINED;
    }

    private static boolean isDatetime(String token) {
        return DATETIME_WITH_START_END_PATTERN.matcher(token).find();
    }

    /**
     * An integer is returned as a Float when shouldBeFloat() says so. Quoted strings keep their
     * quotes, and UNDEFINED values give an empty string.
     */
    public Object getValue() {
        switch (type) {
            case INTEGER:
                if (shouldBeFloat()) {
                    return Float.valueOf(value);
                }
                return Integer.valueOf(value);
            case BOOLEAN:
                return Boolean.valueOf(value);
            case FLOAT:
                return Float.valueOf(value);
            case STRING:
                return value;
            case DATETIME:
                return convertToDate(value);
            default:
                return "";
        }
    }

    /**
     * Returns null when no format fits; the parsed flag is still set, so the lazy accessors do not
     * retry.
     */
    private Object convertToDate(Object currentValue) {
        isDateValueParsed = true;
        Date date = null;
        if (currentValue != null && currentValue instanceof String) {
            String stringValue = (String) currentValue;
            // strip the leading "datetime'" and the trailing quote, then pad or cut the fraction to ms
            String stringDate = stringValue.substring(9, stringValue.length() - 1)
                    .replaceFirst("\\.([0-9]{1,6})$", ".$1000").replaceFirst("(\\.[0-9]{3})[0-9]*$", "$1");
            // SimpleDateFormat is not thread-safe, and this one lock guards all three formats
            // because toFormattedDateString takes the same lock.
            synchronized (SDF_MILLISECONDS) {
            // The most precise format is tried first because DateFormat.parse(String) may stop
            // before the end of the text. The minutes format would therefore also accept
            // "2021-03-05T08:15:30" and silently drop the seconds.
            try {
                date = SDF_MILLISECONDS.parse(stringDate);

                isMillisecondComponentSpecified = true;
                isSecondComponentSpecified = true;
            } catch (ParseException e) {
                try {
                    date = SDF_SECONDS.parse(stringDate);

                    isSecondComponentSpecified = true;
                } catch (ParseException se) {
                    try {
                        date = SDF_MINUTES.parse(stringDate);
                    } catch (ParseException ex) {
                        LOG.debug("Failed to parse value to any supported datetime format: {}", stringValue);
                    }
                }
            }
            }
        }
        return date;
    }

    public static boolean isValidValue(String token) {
        return getTypeFromString(token) != FilterValueType.UNDEFINED;
    }

    private static boolean isQuotedString(String input) {
        return input != null &&
                input.startsWith("'") &&
                input.endsWith("'");
    }

    private static boolean isBoolean(String input) {
        if ("true".equals(input.toLowerCase()) || "false".equals(input.toLowerCase())) {
            LOG.debug("value: {} is Boolean", input);
            return true;
        } else {
            LOG.debug("value: {} is not Boolean", input);
            return false;
        }
    }

    @Override
    public StringBuilder getHql() {
        return new StringBuilder(value);
    }

    public boolean isDateTimeFilterValueType() {
        return this.getType() == FilterValueType.DATETIME;
    }

    /**
     * Triggers the datetime parse on the first call, so callers need not call getValue beforehand;
     * for values that are not datetimes it returns false.
     */
    public boolean isSecondComponentSpecified() {
        if (!isDateValueParsed) {
            this.getValue();
        }
        return isSecondComponentSpecified;
    }

    public boolean isMillisecondComponentSpecified() {
        if (!isDateValueParsed) {
            this.getValue();
        }
        return isMillisecondComponentSpecified;
    }

    /**
     * Always writes three fraction digits, so the output matches DATETIME_PATTERN and parses back
     * with SDF_MILLISECONDS.
     */
    public static String toFormattedDateString(Date d){
        synchronized (SDF_MILLISECONDS) {
            return  "datetime'" + SDF_MILLISECONDS.format(d) +"'";
        }
    }
}
