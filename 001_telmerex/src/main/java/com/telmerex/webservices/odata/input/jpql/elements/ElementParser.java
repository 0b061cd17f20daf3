/*
 * Splits OData $filter and $orderby text into flat lists of ElementBase objects, in the order the
 * tokens appear. parseFilter first passes the text through FunctionTranslator, then scans it with
 * FILTER_PATTERN and classifies each token by trying operator, value, custom function, keyword and
 * finally property. parseOrderBy scans with ORDERBY_PATTERN and tries direction, operator and then
 * property, handing the entity class to each Property.
 */
package com.telmerex.webservices.odata.input.jpql.elements;

import com.telmerex.storage.BaseEntity;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.elements.filter.FilterFunctionCustom;
import com.telmerex.webservices.odata.input.jpql.elements.filter.FilterKeyword;
import com.telmerex.webservices.odata.input.jpql.elements.filter.FilterOperator;
import com.telmerex.webservices.odata.input.jpql.elements.filter.FilterValue;
import com.telmerex.webservices.odata.input.jpql.elements.orderby.OrderByDirection;
import com.telmerex.webservices.odata.input.jpql.elements.orderby.OrderByOperator;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  ElementParser converts an OData query into a list of elements for HQL.
 */
public class ElementParser {


    /**
     * Alternatives are tried left to right at each position: runs of datetime literals, a lazily
     * matched quoted string, a word or path with + / . -, a number, a parenthesis or a comma.
     * Spaces match nothing and so only separate tokens, e.g. Name eq 'a b' gives Name, eq and 'a
     * b'.
     */
    private static final Pattern FILTER_PATTERN = Pattern.compile("((" + FilterValue.DATETIME_PATTERN.pattern() + ")+|" +
            "'.*?'|" + "[\\w+/.-]+|" + "(-?[\\d+.]+)|" + "\\(|" + "\\)|" + ",)");

    /**
     * Spaces only separate tokens, so Title desc,Id gives Title, desc, a comma and Id.
     */
    private static final Pattern ORDERBY_PATTERN = Pattern.compile("([\\w+/]+|\\w+|,)");


    public static List<ElementBase> parseFilter(Class<? extends BaseEntity> clazz, String expression, String dialect)
            throws JPQLExecutionException {

        // Functions are rewritten before tokenizing; a null expression becomes empty and yields an
        // empty list.
        expression = FunctionTranslator.transform(expression, dialect);

        List<ElementBase> parsed = new LinkedList<ElementBase>();
        Matcher matcher = FILTER_PATTERN.matcher(expression);
        String match;
        // parse properties, values and operators and create ElementBase objects according to the OData query
        while (matcher.find()) {
            match = matcher.group(0);
            // The checks run in this order, so a token such as eq becomes an operator rather than
            // a property.
            if (FilterOperator.isValidOperator(match)) {
                parsed.add(new FilterOperator(match));
            } else if (FilterValue.isValidValue(match)) {
                parsed.add(new FilterValue(match));
            } else if (FilterFunctionCustom.isResolvable(match)) {
                parsed.addAll(FilterFunctionCustom.resolveCustom(clazz, match));
            } else if (FilterKeyword.isValidKeyword(match)) {
                parsed.add(new FilterKeyword(match));
            } else {
                // Any token no earlier check accepts becomes a Property, its name remapped for
                // clazz where a mapping exists.
                parsed.add(new Property(clazz, match));
            }
        }
        return parsed;
    }

    /**
     * With a null class, Property finds no mapping and keeps each name as written.
     */
    public static List<ElementBase> parseFilter(String expression)
            throws JPQLExecutionException {

        return parseFilter(null, expression, "");
    }

    public static List<ElementBase> parseOrderBy(Class<? extends BaseEntity> persistentClass, String expression) {

        List<ElementBase> orderByElements = new LinkedList<ElementBase>();

        Matcher matcher = ORDERBY_PATTERN.matcher(expression);
        String match;
        // parse sort directions and operators
        while (matcher.find()) {
            match = matcher.group(0);
            if (OrderByDirection.isValidDirection(match)) {
                orderByElements.add(new OrderByDirection(match));
            } else if (OrderByOperator.isValidOperator(match)) {
                orderByElements.add(new OrderByOperator(match));

                // if not direction or an operator, then it has to be a property
            } else {
                orderByElements.add(new Property(persistentClass, match));
            }
        }
        return orderByElements;
    }
}
