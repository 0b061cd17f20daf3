/*
 * Turns an OData-style filter expression into a JPQL filter fragment plus a map of named
 * parameters. The constructor parses the expression into elements and links them into a chain,
 * kept both as list order and as previous/next pointers. getHql rewrites that chain in place: null
 * checks also match empty strings, the 'default' variant id becomes a stored marker, date equality
 * becomes a range, and string addition becomes CONCAT. It then names the parameters and renders
 * each element. getParameters returns the map filled by the last getHql call, so it is empty until
 * getHql has run.
 */
package com.telmerex.webservices.odata.input.jpql;

import com.google.common.base.Joiner;
import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.webservices.odata.input.jpql.elements.ComposerBase;
import com.telmerex.webservices.odata.input.jpql.elements.ElementBase;
import com.telmerex.webservices.odata.input.jpql.elements.ElementParser;
import com.telmerex.webservices.odata.input.jpql.elements.Property;
import com.telmerex.webservices.odata.input.jpql.elements.filter.FilterKeyword;
import com.telmerex.webservices.odata.input.jpql.elements.filter.FilterOperator;
import com.telmerex.webservices.odata.input.jpql.elements.filter.FilterValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JPQLFilterComposer extends ComposerBase {
    private static final Logger LOG = LoggerFactory.getLogger(JPQLFilterComposer.class);

    /**
     * Every property is written qualified with this alias, so the enclosing query has to name its
     * root entity o0.
     */
    private static final String ALIAS_TABLE = "o0.";

    private final String enteredQuery;
    private final String dialect;

    /**
     * Maps parameter name to bound value. Insertion order must follow the order of FilterValue
     * elements in the chain, because getHql pairs the nth key with the nth value it renders.
     */
    private final Map<String, Object> params = new LinkedHashMap<String, Object>();

    /**
     * Never reset, so keys stay unique across both naming schemes and across repeated getHql
     * calls; a second call on a two-value filter starts at param2.
     */
    private int paramCounter = 0;

    /**
     * The list order and each element's previous/next links must be kept in step, because rewrites
     * navigate by links while rendering and parameter naming iterate the list.
     */
    private final LinkedList<ElementBase> chainOfElements = new LinkedList<ElementBase>();

    /**
     * Parsing happens eagerly, so a parse failure surfaces here as JPQLExecutionException rather
     * than in getHql.
     */
    public JPQLFilterComposer(Class<? extends BaseEntity> persistentClass, String stringExpression, String dialect) throws JPQLExecutionException {
        super(persistentClass);
        this.enteredQuery = stringExpression;
        this.dialect = dialect;

        addAll(ElementParser.parseFilter(persistentClass, enteredQuery, this.dialect));
    }

    public StringBuilder getHql() throws JPQLExecutionException {
        // An indexed loop is used because the rewrites replace elements in chainOfElements while
        // it is walked; the size is re-read on each pass, so a for-each iterator would fail on the
        // structural change.
        for (int i = 0; i < chainOfElements.size(); i++) {
            ElementBase element = chainOfElements.get(i);
            if (element instanceof Property) {
                makeNullComparisonChange(persistentClass, (Property) element);
                makeDefaultComparisonChange((Property) element);
                rewriteEqualsDateQueryToRangeQuery((Property) element);
            }
        }

        // Runs after the per-property rewrites and before parameter naming, so every element a
        // rewrite introduces is counted when parameters are named.
        changeAddingStringsIntoConcat();

        loadFilterParams();
        int countParamNames = 0;
        StringBuilder hql = new StringBuilder();

        // The LinkedHashMap returns keys in insertion order, which is the order in which
        // FilterValues are met below.
        Set<String> paramKeys = params.keySet();
        String[] paramNames = paramKeys.toArray(new String[paramKeys.size()]);

        for (ElementBase filterElement : chainOfElements) {
            if (filterElement instanceof FilterValue) {
                // every filter value is bound as a named parameter, in the order of appearance
                String paramName = ":" + paramNames[countParamNames++];
                hql.append(paramName);
            } else if (filterElement instanceof Property) {
                Property property = (Property) filterElement;
                hql.append(ALIAS_TABLE).append(property.getHql()).append(" ");
            } else {
                hql.append(filterElement.getHql()).append(" ");
            }
        }

        LOG.debug("composed hql is: {}", hql);
        return hql;
    }

    /**
     * Pairs properties with values by position when the filter is a plain sequence of comparisons,
     * and otherwise falls back to numbered names. For example, name Eq 'abc' on a fresh composer
     * gives properties [name], values [abc] and the key name0.
     */
    private void loadFilterParams() {
        List<String> properties = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();

        boolean keywordFound = false;

        for (ElementBase filterElement : chainOfElements) {
            if (filterElement instanceof FilterValue) {
                FilterValue filterValue = (FilterValue) filterElement;
                if (filterValue.getType() == FilterValue.FilterValueType.STRING) {
                    // String literals keep their quotes in the chain, which
                    // makeDefaultComparisonChange relies on, but they are bound without them:
                    // 'abc' binds as abc. Every quote character in the text is removed, not only
                    // the outer pair.
                    values.add(((String) filterValue.getValue()).replace("'", ""));
                } else {
                    values.add(filterValue.getValue());
                }
            } else if (filterElement instanceof Property) {
                Property property = (Property) filterElement;

                properties.add(property.getHql().toString());
            } else if (filterElement instanceof FilterKeyword) {
                keywordFound = true;
            }
        }

        // Cleared so that a repeated getHql call keeps no keys from the previous call, whose
        // counter values differ.
        params.clear();
        // Example of a count mismatch: x Eq y compares two properties and has no value, so
        // positional pairing is impossible.
        if (properties.size() != values.size() || keywordFound) {
            // For complex statements (when FilterKeyword was found) values can not be matched to properties,
            // so generic parameter names are used
            for (Object value : values) {
                params.put("param" + paramCounter++, value);
            }
            return;
        }

        for (int i = 0; i < properties.size(); i++) {
            // Note! parameter name can not contain 2 or more same names
            params.put(properties.get(i).replace('.', '_') + paramCounter++, values.get(i));
        }
    }

    /**
     * Finds each String property that is immediately followed by an ADD operator and rewrites the
     * property, the operator and the operand as a CONCAT call. Other operators and non-string
     * properties are left alone.
     */
    private void changeAddingStringsIntoConcat() throws JPQLExecutionException {
        for (int i = 0; i < chainOfElements.size(); i++) {
            ElementBase element = chainOfElements.get(i);

            if (isFilterProperty(element) && ((Property) element).getType() == String.class) {
                Property property = (Property) element;

                ElementBase operator = element.getNext();
                if (isFilterOperator(operator) && ((FilterOperator) operator).getOperator() == FilterOperator.Operator.ADD) {
                    ElementBase operand = operator.getNext();

                    changeIntoConcat(element, property, operand);
                }
            }
        }
    }

    /**
     * Re-parses CONCAT(first, second) and splices it over the three elements that start at the
     * property. A string literal is inserted with its stored quotes, so name Add 'x' becomes
     * CONCAT(name, 'x'). A non-string value or any other operand leaves the chain unchanged.
     */
    private void changeIntoConcat(ElementBase element, Property property, ElementBase operand) throws JPQLExecutionException {
        List<ElementBase> replacement;
        if (isFilterProperty(operand)) {
            Property property2 = (Property) operand;

            replacement = ElementParser.parseFilter(property.getPersistentClass(),
                    "CONCAT(" + property.getName() + ", " + property2.getName() + ")", dialect);

            replace(element, replacement);
        } else if (isFilterValue(operand)) {
            FilterValue filterValue = (FilterValue) operand;
            if (filterValue.getType() == FilterValue.FilterValueType.STRING) {
                replacement = ElementParser.parseFilter(property.getPersistentClass(),
                        "CONCAT(" + property.getName() + ", " + filterValue.getValue() + ")", dialect);

                replace(element, replacement);
            }
        }
    }

    /**
     * Only equality on a Date property with a date-time value qualifies. Even then the rewrite
     * happens only when the value lacks seconds or milliseconds; a value that carries both stays
     * an exact match.
     */
    private void rewriteEqualsDateQueryToRangeQuery(Property property) throws JPQLExecutionException {
        List<ElementBase> result = null;

        if (isEqualDateQueryFilter(property)) {

            // The operand sits two steps past the property; isEqualDateQueryFilter has already
            // confirmed that it is a date-time FilterValue.
            FilterValue value = (FilterValue) property.getNext().getNext();
            if (shouldRewriteEqFilter(value)) {
                Date upperBound = getUpperBoundOfRangeQuery(value);

                result = ElementParser.parseFilter(property.getPersistentClass(),
                        getTransformedRangeQueryString(property.getName(), (Date) value.getValue(), upperBound), dialect);
            }

            if (result != null) {
                replace(property, result);
            }
        }
    }

    private boolean isEqualDateQueryFilter(Property property) {
        // The checks short-circuit on a missing or non-Eq operator before the operand is cast.
        return property.getType() == Date.class &&
                isFilterOperator(property.getNext()) &&
                isEqualFilterOperator(property.getNext()) &&
                ((FilterValue) property.getNext().getNext()).isDateTimeFilterValueType();
    }

    /**
     * Widens the instant to the last moment it can denote, starting from a value whose missing
     * parts are zero. With neither component, 10:15 becomes 10:15:59.999; with seconds but no
     * milliseconds, 10:15:30 becomes 10:15:30.999. The actual maxima of a default Gregorian
     * calendar are 59 seconds and 999 ms, and the default time zone applies.
     */
    private Date getUpperBoundOfRangeQuery(FilterValue filterValue) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((Date) filterValue.getValue());
        if (!filterValue.isSecondComponentSpecified()) {
            calendar.add(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        }

        if (!filterValue.isMillisecondComponentSpecified()) {
            calendar.add(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
        }
        return calendar.getTime();
    }


    /**
     * Whatever the parameter names say, the first date is the inclusive lower bound (GE) and the
     * second the inclusive upper bound (LE). The enum constants are joined through their toString,
     * and the resulting text is fed back into ElementParser.
     */
    private static String getTransformedRangeQueryString(String propertyName, Date toDate, Date fromDate) {
        Joiner queryJoiner = Joiner.on(" ");
        return queryJoiner.join(propertyName,
                FilterOperator.Operator.GE,
                FilterValue.toFormattedDateString(toDate),
                FilterOperator.Operator.AND,
                propertyName,
                FilterOperator.Operator.LE,
                FilterValue.toFormattedDateString(fromDate));
    }

    /**
     * True unless both seconds and milliseconds were given.
     */
    private static boolean shouldRewriteEqFilter(FilterValue filterValue) {
        return !filterValue.isMillisecondComponentSpecified() || !filterValue.isSecondComponentSpecified();
    }

    /**
     * Matches a String property followed by Eq or Ne and then the NULL operator, and treats an
     * empty string like null. name Eq NULL becomes (name Eq NULL OR name Eq ''), and name Ne NULL
     * becomes (name Ne NULL AND name Ne ''). Any other operator before NULL leaves result null and
     * the chain untouched.
     */
    private void makeNullComparisonChange(Class<? extends BaseEntity> clazz, Property property) throws JPQLExecutionException {
        List<ElementBase> result = null;
        if (property.getType() == String.class &&
                isFilterOperator(property.getNext()) &&
                isFilterOperator(property.getNext().getNext()) &&
                ((FilterOperator) property.getNext().getNext()).getOperator() == FilterOperator.Operator.NULL) {
            FilterOperator operator = (FilterOperator) property.getNext();
            if (operator.getOperator() == FilterOperator.Operator.EQ) {
                result = ElementParser.parseFilter(clazz,
                        "(" + property.getName() + " Eq NULL OR " + property.getName() + " Eq '')", dialect);
            } else if (operator.getOperator() == FilterOperator.Operator.NE) {
                result = ElementParser.parseFilter(clazz,
                        "(" + property.getName() + " Ne NULL AND " + property.getName() + " Ne '')", dialect);
            }
        }

        if (result != null) {
            replace(property, result);
        }
    }

    /**
     * Applies to any property of BinaryVariant, or to the path binaryVariantId/VariantId in any
     * letter case. The value must equal 'default' exactly, quotes included, so 'Default' is not
     * changed. Only the value element is swapped, through the single-element replace.
     */
    private void makeDefaultComparisonChange(Property property) throws JPQLExecutionException {
        // Variant id 'default' is replaced by the stored marker '[#def#]'
        if (property.getPersistentClass() == BinaryVariant.class || property.getName().equalsIgnoreCase("binaryVariantId/VariantId")) {
            if (property.getType() == String.class && isFilterOperator(property.getNext()) &&
                    isFilterValue(property.getNext().getNext())) {
                if (((FilterValue) property.getNext().getNext()).getValue().equals("'default'")) {
                    replace(property.getNext().getNext(), new FilterValue("'[#def#]'"));
                }
            }
        }
    }

    private static boolean isEqualFilterOperator(ElementBase element) {
        return element != null && element instanceof FilterOperator &&
               ((FilterOperator)element).getOperator() == FilterOperator.Operator.EQ;
    }

    private static boolean isFilterOperator(ElementBase element) {
        return element != null && element instanceof FilterOperator;
    }

    private static boolean isFilterValue(ElementBase element) {
        return element != null && element instanceof FilterValue;
    }

    private static boolean isFilterProperty(ElementBase element) {
        return element != null && element instanceof Property;
    }

    /**
     * Returns the live map, which is empty until getHql runs and is rebuilt on every getHql call.
     */
    public Map<String, Object> getParameters() {
        return params;
    }

    // chain operations
    private void add(ElementBase elem) {
        // Links the new element to the current tail in both directions; the first element gets no
        // links.
        if (chainOfElements.size() > 0) {
            elem.setPrevious(chainOfElements.getLast());
            chainOfElements.get(chainOfElements.size() - 1).setNext(elem);
        }
        chainOfElements.add(elem);
    }

    /**
     * Swaps one element for another at the same list index and hands the old element's neighbours
     * to the replacement; the old element keeps its own links.
     */
    private void replace(ElementBase elem, ElementBase replacement) {
        if (elem == null || replacement == null)  return;

        if (elem.getPrevious() != null) elem.getPrevious().setNext(replacement);
        if (elem.getNext() != null) elem.getNext().setPrevious(replacement);

        replacement.setPrevious(elem.getPrevious());
        replacement.setNext(elem.getNext());

        int i = chainOfElements.indexOf(elem);
        chainOfElements.remove(i);
        chainOfElements.add(i, replacement);
    }

    /**
     * Splices a list over three elements: elem, the next one and the one after. At least two
     * elements must follow elem, since elem.getNext().getNext() is dereferenced. The fourth
     * element, possibly null, becomes the successor of the last replacement element, and links
     * inside the replacement list are not touched here.
     */
    private void replace(ElementBase elem, List<ElementBase> replacement) {
        if (elem == null || replacement == null || replacement.size() == 0)  return;

        if (elem.getPrevious() != null) elem.getPrevious().setNext(replacement.get(0));
        ElementBase following = elem.getNext().getNext().getNext();
        if (following != null) following.setPrevious(replacement.get(replacement.size() - 1));

        replacement.get(0).setPrevious(elem.getPrevious());
        replacement.get(replacement.size() - 1).setNext(following);

        // removes the property, its operator and its operand
        int i = chainOfElements.indexOf(elem);
        chainOfElements.remove(i);
        chainOfElements.remove(i);
        chainOfElements.remove(i);
        chainOfElements.addAll(i, replacement);

    }

    /**
     * Puts newElement just before elem in the list; links are set only when elem has a
     * predecessor.
     */
    private void insertBefore(ElementBase elem, ElementBase newElement) {
        if (elem == null || newElement == null) {
            return;
        }

        if (elem.getPrevious() != null) {
            newElement.setNext(elem);
            newElement.setPrevious(elem.getPrevious());
            elem.setPrevious(newElement);
        }
        int i = chainOfElements.indexOf(elem);
        chainOfElements.add(i, newElement);
    }

    private void insertAfter(ElementBase elem, ElementBase newElement) {
        insertAfter(elem, newElement, 0);
    }

    /**
     * The list position is shifted by offset, while the links always attach newElement directly
     * after elem. When elem is the last element, newElement is appended at the end.
     */
    private void insertAfter(ElementBase elem, ElementBase newElement, int offset) {
        if (elem == null || newElement == null) {
            return;
        }

        if (elem.getNext() != null) {
            newElement.setPrevious(elem);
            newElement.setNext(elem.getNext());
            elem.setNext(newElement);
        }
        int i = chainOfElements.indexOf(elem);

        if (chainOfElements.size() > i + 1) {
            chainOfElements.add(i + offset + 1, newElement);
        } else {
            chainOfElements.add(newElement);
        }
    }

    /**
     * Called by the constructor; each element is linked to the one before it, in iteration order.
     */
    public void addAll(List<ElementBase> elements) {
        for (ElementBase elem : elements) {
            add(elem);
        }
    }

    /**
     * Returns the live chain, so callers see the rewrites made by getHql.
     */
    public LinkedList<ElementBase> getAllFilterElements() {
        return chainOfElements;
    }
}
