/*
 * Recognises the LOCATE-based patterns for substringof, startswith and endswith, and classifies
 * operators for SyntaxChecker. Each pattern is a reference filter parsed once at class load into
 * an element list. A keyword's neighbours are then walked forward and compared with that list
 * element by element. On a match the helper returns the element after the pattern, which the
 * checker tests together with the element before it.
 */
package com.telmerex.webservices.odata.input.jpql.syntax;

import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.elements.ElementBase;
import com.telmerex.webservices.odata.input.jpql.elements.ElementParser;
import com.telmerex.webservices.odata.input.jpql.elements.Property;
import com.telmerex.webservices.odata.input.jpql.elements.filter.FilterKeyword;
import com.telmerex.webservices.odata.input.jpql.elements.filter.FilterOperator;
import com.telmerex.webservices.odata.input.jpql.elements.filter.FilterValue;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyntaxCheckerHelper {

    /**
     * Must stay declared above the sequence fields, because static fields initialise in textual
     * order and constructSequence logs through this logger if parsing fails.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SyntaxCheckerHelper.class);

    /**
     * During matching only element classes and operator or keyword values are compared, so the
     * property name and literal text in these queries do not affect which inputs match. Each
     * pattern has two forms, with the property and the literal in either argument order of LOCATE.
     */
    private static final List<ElementBase> SUBSTRINGOF_SEQ1 = constructSequence("SUBSTRINGOF_SEQ1",
            "(LOCATE(title,'syntax_check_value' ) gt 0)");

    private static final List<ElementBase> SUBSTRINGOF_SEQ2 = constructSequence("SUBSTRINGOF_SEQ2",
            "(LOCATE('syntax_check_value',title ) gt 0)");

    private static final List<ElementBase> STARTSWITH_SEQ1 = constructSequence("STARTSWITH_SEQ1",
            "(LOCATE('pub_title_1',title ) eq 1)");

    private static final List<ElementBase> STARTSWITH_SEQ2 = constructSequence("STARTSWITH_SEQ2",
            "(LOCATE(title,'pub_title_1' ) eq 1)");

    private static final List<ElementBase> ENDSWITH_SEQ1 = constructSequence("ENDSWITH_SEQ1",
            "(LOCATE('pub_title_1',title ) eq (LENGTH(title) sub LENGTH('pub_title_1') add 1))");

    private static final List<ElementBase> ENDSWITH_SEQ2 = constructSequence("ENDSWITH_SEQ1",
            "(LOCATE(title,'pub_title_1' ) eq (LENGTH('pub_title_1') sub LENGTH(title) add 1))");

    /**
     * A query that fails to parse becomes an empty list. checkSequence treats an empty list as a
     * match for any input and returns the start element, or an empty keyword if that is null.
     */
    private static List<ElementBase> constructSequence(String sequenceName, String query) {
        try {
            return ElementParser.parseFilter(query);
        } catch (JPQLExecutionException e) {
            LOG.error("error constructing sequence: {}", sequenceName);
            return new LinkedList<>();
        }
    }

    static ElementBase checkSubstringOf(FilterKeyword keyword) {
        // Matching starts at the element just before the keyword, so each pattern also covers what
        // precedes LOCATE, corresponding to the leading bracket of each reference query.
        ElementBase prev = keyword.getPrevious();
        // The first form is tried before the second; the result is the element that follows
        // whichever form matched.
        if (checkSequence(prev, SUBSTRINGOF_SEQ1) != null) {
            return checkSequence(prev, SUBSTRINGOF_SEQ1);
        } else if (checkSequence(prev, SUBSTRINGOF_SEQ2) != null) {
            return checkSequence(prev, SUBSTRINGOF_SEQ2);
        }
        return null;
    }

    static ElementBase checkStartsWith(FilterKeyword keyword) {
        ElementBase prev = keyword.getPrevious();
        if (checkSequence(prev, STARTSWITH_SEQ1) != null) {
            return checkSequence(prev, STARTSWITH_SEQ1);
        } else if (checkSequence(prev, STARTSWITH_SEQ2) != null) {
            return checkSequence(prev, STARTSWITH_SEQ2);
        }
        return null;
    }

    static ElementBase checkEndsWith(FilterKeyword keyword) {
        ElementBase prev = keyword.getPrevious();
        if (checkSequence(prev, ENDSWITH_SEQ1) != null) {
            return checkSequence(prev, ENDSWITH_SEQ1);
        } else if (checkSequence(prev, ENDSWITH_SEQ2) != null) {
            return checkSequence(prev, ENDSWITH_SEQ2);
        }
        return null;
    }

    /**
     * Matches the elements starting at elemStart against the sequence. Returns the element following
     * the match (an empty keyword if the input ends there), or null if the elements do not match.
     */
    private static ElementBase checkSequence(ElementBase elemStart, List<ElementBase> sequence) {

        ElementBase elem = elemStart;

        // For each pattern element, the input must have an element of exactly the same class.
        // Operators and keywords must also carry the same enum value, while properties and values
        // match on class alone. For example, an input "gt" where the pattern has "eq" returns
        // null.
        for (ElementBase sequenceElement : sequence) {
            if (elem != null && sequenceElement.getClass() == elem.getClass()) {
                Class seqClazz = sequenceElement.getClass();
                Class elemClazz = elem.getClass();

                if (seqClazz == FilterOperator.class && FilterOperator.class == elemClazz) {
                    if (((FilterOperator) sequenceElement).getOperator() != ((FilterOperator) elem).getOperator()) {
                        return null;
                    }
                    elem = elem.getNext();
                } else if (seqClazz == FilterKeyword.class && FilterKeyword.class == elemClazz) {
                    if (((FilterKeyword) sequenceElement).getKeyword() != ((FilterKeyword) elem).getKeyword()) {
                        return null;
                    }
                    elem = elem.getNext();
                } else if (seqClazz == Property.class && Property.class == elemClazz) {
                    elem = elem.getNext();
                } else if (seqClazz == FilterValue.class && FilterValue.class == elemClazz) {
                    elem = elem.getNext();
                } else {
                    return null;
                }
            } else {
                // Input that runs out before the pattern ends, or a class mismatch at any
                // position, means no match.
                return null;
            }
        }

        // Input that ends exactly where the pattern ends yields an empty keyword rather than null,
        // since null is reserved for no match. isNeighbourElementOk tests for a keyword of type
        // EMPTY in that position.
        return elem == null ? new FilterKeyword("") : elem;
    }

    private static boolean isSafeWithStringFunctions(ElementBase element) {
        // Logical operators, brackets, and the EMPTY and NULL operators may border a string
        // function; any other operator may not. Null and non-operator elements count as safe.
        if (element != null && element instanceof FilterOperator) {
            FilterOperator operator = (FilterOperator) element;
            return (operator.getOperator() == FilterOperator.Operator.AND ||
                operator.getOperator() == FilterOperator.Operator.OR ||
                operator.getOperator() == FilterOperator.Operator.NOT ||
                operator.getOperator() == FilterOperator.Operator.EMPTY ||
                operator.getOperator() == FilterOperator.Operator.NULL ||
                operator.getOperator() == FilterOperator.Operator.LEFT_BRACKET ||
                operator.getOperator() == FilterOperator.Operator.RIGHT_BRACKET);
        }
        return true;
    }

    static boolean isNeighbourElementOk(ElementBase prevElem, ElementBase nextElem) {
        // When nothing follows the pattern, only the preceding element is tested. Otherwise either
        // neighbour being an operator outside the safe set fails. For example, "and" before the
        // pattern passes, while "eq" after it fails.
        if (nextElem instanceof FilterKeyword &&
                ((FilterKeyword) nextElem).getKeyword() == FilterKeyword.Keyword.EMPTY) {
            if (prevElem instanceof FilterOperator &&
                    !isSafeWithStringFunctions(prevElem)) {
                return false;
            }
        } else if ((prevElem instanceof FilterOperator && !isSafeWithStringFunctions(prevElem)) ||
                (nextElem instanceof FilterOperator && !isSafeWithStringFunctions(nextElem))) {
            return false;
        }
        return true;
    }

    static boolean isSafeOperator(ElementBase element) {
        // Only the arithmetic operators add, sub, mul, div and mod are unsafe here. Every other
        // operator, null and any non-operator element return true.
        if (element != null && element instanceof FilterOperator) {
            FilterOperator operator = (FilterOperator) element;
            return operator.getOperator() != FilterOperator.Operator.ADD &&
                operator.getOperator() != FilterOperator.Operator.SUB &&
                operator.getOperator() != FilterOperator.Operator.MUL &&
                operator.getOperator() != FilterOperator.Operator.DIV &&
                operator.getOperator() != FilterOperator.Operator.MOD;
        }
        return true;
    }
}
