package com.telmerex.webservices.odata.input.jpql.elements.filter;

import com.telmerex.webservices.odata.input.jpql.elements.ElementBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Definition of supported Filter Value.
 *
 */
public class FilterValue extends ElementBase
{
    private final static Logger LOG = LoggerFactory.getLogger(FilterValue.class);

    public enum FilterValueType
    {
        STRING, BOOLEAN, INTEGER, FLOAT, UNDEFINED;
    }

    private String value;

    private FilterValueType type;

    /**
     * value type.
     */
    public FilterValueType getType()
    {
        return this.type;
    }

    /**
     * The type is fixed once, from the raw text. A string value keeps its surrounding quotes until
     * getHql rewrites them.
     */
    public FilterValue(String value)
    {
        this.value = value;
        this.type = getTypeFromString(this.value);
    }

    /**
     * Checks if given string is Integer.
     *
     * @param input
     *            - string to be checked
     * @return true if valid input is Integer
     */
    public static boolean isInteger(String input)
    {
        LOG.debug("check if value: {} is of Integer type", input);
        try
        {
            Integer.parseInt(input);
            LOG.debug("value: {} is Integer", input);
            return true;
        }
        catch (NumberFormatException e)
        {
            LOG.debug("value: {} is not an Integer", input);
            return false;
        }
    }

    /**
     * Checks if given string is Float.
     *
     * @param input
     *            - string to be checked
     * @return true if given input is Float
     */
    private static boolean isFloat(String input)
    {
        LOG.debug("check if value: {} is of Float type", input);
        try
        {
            // parseFloat also accepts "NaN", "Infinity" and a trailing "f" or "d", so these count
            // as FLOAT.
            Float.parseFloat(input);
            LOG.debug("value: {} is Float", input);
            return true;
        }
        catch (NumberFormatException e)
        {
            LOG.debug("value: {} is not Float", input);
            return false;
        }
    }

    /**
     * Parses input string and return type in FilterValueTypes or UNDEFINEDType in case of parsing error.
     *
     * @param token
     *            - the input token under validation
     * @return FilterValue type(one of the FilterValueType) or UNDEFINED if the parsing fails
     */
    private static FilterValueType getTypeFromString(String token)
    {
        // Order matters: "5" would also parse as a float, so the integer test must come first. An
        // out-of-range number such as "3000000000" fails parseInt and ends up FLOAT. The token
        // must be non-null, because isBoolean calls toLowerCase on it.
        if (isInteger(token))
        {
            return FilterValueType.INTEGER;
        }
        else if (isBoolean(token))
        {
            return FilterValueType.BOOLEAN;
        }
        else if (isFloat(token))
        {
            return FilterValueType.FLOAT;
        }
        else if (isQuotedString(token))
        {
            return FilterValueType.STRING;
        }
        else
        {
            return FilterValueType.UNDEFINED;
        }

    }

    /**
     * Returns the Object value of value type.
     *
     * @return Object value based on type
     */
    public Object getValue()
    {
        switch (this.type)
        {
        case INTEGER:
            // A value typed INTEGER is still returned as a Float when shouldBeFloat() holds.
            if (shouldBeFloat())
            {
                return Float.valueOf(this.value);
            }
            return Integer.valueOf(this.value);
        case BOOLEAN:
            return Boolean.valueOf(this.value);
        case FLOAT:
            return Float.valueOf(this.value);
        case STRING:
            return this.value;
        // UNDEFINED yields an empty string, not null.
        default:
            return "";
        }

    }

    /**
     * Checks validity of given string token.
     *
     * @param token
     *            - string to be checked
     * @return - true if parsing does not throw errors, otherwise false
     */
    public static boolean isValidValue(String token)
    {
        return getTypeFromString(token) != FilterValueType.UNDEFINED;
    }

    private static boolean isQuotedString(String input) {
        return input != null && input.startsWith("'") && input.endsWith("'");
    }

    private static boolean isBoolean(String input)
    {
        if (!"true".equals(input.toLowerCase()) && !"false".equals(input.toLowerCase()))
        {
            LOG.debug("value: {} is not Boolean", input);
            return false;
        }

        // Only true or false
        LOG.debug("value: {} is Boolean", input);
        return true;
    }


    @Override
    public StringBuilder getHql()
    {
        // Only strings are rewritten; numbers and booleans go into the query exactly as typed.
        if (this.type == FilterValueType.STRING)
        {
            return new StringBuilder(toQuotedLiteral(this.value));
        }
        return new StringBuilder(this.value);
    }

    /**
     * Builds a single quoted query literal from a quoted filter string. Quotes inside the string
     * (given either as '' or as a single ') are written as '' so that they stay part of the literal.
     *
     * @param input
     *            - quoted string as given in the filter
     * @return quoted literal for the query
     */
    private static String toQuotedLiteral(String input)
    {
        // Inner quotes are first collapsed from '' to ', then every ' is doubled. So "'O''Brien'"
        // and "'O'Brien'" both become "'O''Brien'". A lone "'" counts as quoted and gives "''".
        String content = input.length() >= 2 ? input.substring(1, input.length() - 1) : "";
        return "'" + content.replace("''", "'").replace("'", "''") + "'";
    }
}
