/*
 * Validates a parsed filter or order-by element list before it runs, rejecting elements that break
 * adjacency rules or are not allowed for the target entity. The public entry points walk every
 * element and, through reflection, hand it to each method of this class marked with SyntaxCheck
 * whose declared argument class matches the element's type. The keyword checks rely on the pattern
 * matching in SyntaxCheckerHelper. The first check that throws a JPQLExecutionException ends
 * validation, and that exception reaches the caller unchanged; other reflective failures are only
 * logged. The checks keep no state, so each one runs on a fresh instance.
 */
package com.telmerex.webservices.odata.input.jpql.syntax;

import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.Keyword;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.elements.ElementBase;
import com.telmerex.webservices.odata.input.jpql.elements.Property;
import com.telmerex.webservices.odata.input.jpql.elements.filter.FilterKeyword;
import com.telmerex.webservices.odata.input.jpql.elements.filter.FilterOperator;
import com.telmerex.webservices.odata.input.jpql.elements.filter.FilterValue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for checking syntax of parsed input string.
 */
public class SyntaxChecker {

    /** Local logger. */
    private static final Logger LOG = LoggerFactory.getLogger(SyntaxChecker.class);

    /**
     * Error codes carried by the JPQLExecutionException that each check throws, so callers can
     * tell which rule failed.
     */
    public enum FilterErrorCode {
        FILTER_PROPERTY_SYNTAX_ERROR,
        FILTER_SYNTAX_ERROR,
        FILTER_OPERATOR_SYNTAX_ERROR,
        FILTER_VALUE_SYNTAX_ERROR,
        ILLEGAL_KEYWORD_ERROR ,
        FUNCTION_SUBSTRINGOF_NOT_COMPARABLE,
        FUNCTION_STARTSWITH_NOT_COMPARABLE,
        FUNCTION_ENDSWITH_NOT_COMPARABLE,
        FILTER_TOP_IS_NOT_INTEGER ,
        FILTER_SKIP_IS_NOT_INTEGER ,
        FILTER_NOT_SUPPORTED_PROPERTY
    }

    /**
     * Checks, whether passed element list contains valid ORDER_BY query syntax.
     *
     * @param clazz entity class the elements refer to
     *
     * @param elements list of elements to check
     * @return true if passed list contains valid Filter query syntax; an exception is thrown otherwise
     */
    public static boolean checkOrderBySyntax(Class<?> clazz, List<ElementBase> elements)
            throws JPQLExecutionException {
        // Order-by lists get exactly the same checks as filter lists, including the keyword, value
        // and operator rules.
        return checkFilterSyntax(clazz, elements);
    }

    /**
     * Checks, whether passed element list contains valid FILTER query syntax.
     *
     * @return true if passed list contains valid Filter query syntax; an exception is thrown otherwise
     */
    public static boolean checkFilterSyntax(Class<?> clazz, List<ElementBase> elements)
            throws JPQLExecutionException {

        // Each element is checked on its own, but the checks read its neighbours through
        // getPrevious and getNext, so the elements must already be linked in query order.
        for (ElementBase element : elements) {
            // getDeclaredMethods returns methods in no defined order, so when one element breaks
            // several rules, which error code is reported is not fixed. Methods without the
            // annotation, such as these entry points, are skipped in elementSyntaxCheck.
            Method[] methods = SyntaxChecker.class.getDeclaredMethods();
            for (Method method : methods) {
                elementSyntaxCheck(method, element, clazz);
            }
        }

        // Reached only when no check threw; an empty list returns true at once.
        return true;
    }

    /**
     * Check particular element's syntax and throw exception.
     *
     * @param method Method that should perform the checking
     * @param element Element be checked.
     */
    @SuppressWarnings("unchecked")
    private static void elementSyntaxCheck(Method method, ElementBase element, Class<?> clazz)
            throws JPQLExecutionException {
        // Dispatch compares the annotation value by exact class equality, so a check left on the
        // default ElementBase value matches no branch and never runs.
        if (method.getAnnotation(SyntaxCheck.class) != null) {
            try {
                SyntaxCheck annotation = method.getAnnotation(SyntaxCheck.class);

                if (element instanceof FilterKeyword && annotation.value() == FilterKeyword.class) {
                    method.invoke(new SyntaxChecker(), element);
                } else if (element instanceof Property && annotation.value() == Property.class) {
                    // Property checks also need the entity class, so it is passed as the first
                    // argument; every other check takes only the element.
                    method.invoke(new SyntaxChecker(), clazz, element);
                } else if (element instanceof FilterOperator && annotation.value() == FilterOperator.class) {
                    method.invoke(new SyntaxChecker(), element);
                } else if (element instanceof FilterValue && annotation.value() == FilterValue.class) {
                    method.invoke(new SyntaxChecker(), element);
                }
            } catch (IllegalAccessException ex) {
                // A check that cannot be invoked is logged and skipped, so validation goes on as
                // if that check had passed.
                LOG.error("can not invoke syntax checking method", ex);
            } catch (InvocationTargetException e) {
                // Reflection wraps whatever the check threw. A syntax error is unwrapped so
                // callers see its own message and code, while any other failure is logged and
                // treated as a pass.
                if (e.getCause() instanceof JPQLExecutionException) {
                    throw (JPQLExecutionException) e.getCause();
                } else {
                    LOG.error("can not invoke syntax checking method", e);
                }
            }
        }
    }

    @SyntaxCheck(FilterKeyword.class)
    private void checkForIllegalFunctions(FilterKeyword keyword) throws JPQLExecutionException {
        // Any of these four keywords left in the list rejects the whole query; string matching is
        // accepted only in the LOCATE forms examined by the checks below.
        if (keyword.getKeyword() == FilterKeyword.Keyword.SUBSTRINGOF ||
                keyword.getKeyword() == FilterKeyword.Keyword.STARTSWITH ||
                keyword.getKeyword() == FilterKeyword.Keyword.ENDSWITH ||
                keyword.getKeyword() == FilterKeyword.Keyword.INDEXOF) {

            throw new JPQLExecutionException(
                    "Filter syntax error near keyword: " + keyword.getKeyword().toString(),
                    FilterErrorCode.ILLEGAL_KEYWORD_ERROR);
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    @SyntaxCheck(FilterKeyword.class)
    private void checkForSubstringOf(FilterKeyword keyword) throws JPQLExecutionException {
        // Only LOCATE keywords are examined; the helper decides whether the surrounding elements
        // form one of the substringof patterns.
        if (keyword.getKeyword() == FilterKeyword.Keyword.LOCATE) {
            ElementBase nextElem = SyntaxCheckerHelper.checkSubstringOf(keyword);
            // Null means the elements around this LOCATE form neither substringof pattern, so this
            // check passes and leaves the other LOCATE checks to judge.
            if (nextElem == null) {
                return;
            }

            // The element two steps before the keyword lies just before the matched pattern, which
            // begins one step before it. The elements on both sides of the pattern must not be
            // operators that would feed the function result into a larger expression. For example,
            // "... gt 0) add 1" has ADD after the pattern and is rejected.
            ElementBase prevElem = keyword.getPrevious(2);
            if (!SyntaxCheckerHelper.isNeighbourElementOk(prevElem, nextElem)) {
                throw new JPQLExecutionException(
                        "Filter syntax error. SubstringOf function can not be used in expressions.",
                        FilterErrorCode.FUNCTION_SUBSTRINGOF_NOT_COMPARABLE);
            }
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    @SyntaxCheck(FilterKeyword.class)
    private void checkForStartsWith(FilterKeyword keyword) throws JPQLExecutionException {
        // Same flow as checkForSubstringOf, but with the startswith patterns, which compare the
        // LOCATE result with 1 using eq.
        if (keyword.getKeyword() == FilterKeyword.Keyword.LOCATE) {
            ElementBase nextElem = SyntaxCheckerHelper.checkStartsWith(keyword);
            if (nextElem == null) {
                return;
            }

            ElementBase prevElem = keyword.getPrevious(2);
            if (!SyntaxCheckerHelper.isNeighbourElementOk(prevElem, nextElem)) {
                throw new JPQLExecutionException(
                        "Filter syntax error. Startswith function can not be used in expressions.",
                        FilterErrorCode.FUNCTION_STARTSWITH_NOT_COMPARABLE);
            }
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    @SyntaxCheck(FilterKeyword.class)
    private void checkForEndsWith(FilterKeyword keyword) throws JPQLExecutionException {
        // Same flow again, with the endswith patterns, whose right-hand side computes the expected
        // position from LENGTH values.
        if (keyword.getKeyword() == FilterKeyword.Keyword.LOCATE) {
            ElementBase nextElem = SyntaxCheckerHelper.checkEndsWith(keyword);
            if (nextElem == null) {
                return;
            }

            ElementBase prevElem = keyword.getPrevious(2);
            if (!SyntaxCheckerHelper.isNeighbourElementOk(prevElem, nextElem)) {
                throw new JPQLExecutionException(
                        "Filter syntax error. Endswith can not be used in expressions.",
                        FilterErrorCode.FUNCTION_ENDSWITH_NOT_COMPARABLE);
            }
        }
    }

    @SyntaxCheck(FilterValue.class)
    private void checkValue(FilterValue value) throws JPQLExecutionException {
        ElementBase prevElement = value.getPrevious();
        ElementBase nextElement = value.getNext();

        // Two literal values side by side, as in "price eq 1 2", have no operator between them.
        // Only the value's direct neighbours are inspected.
        if ((prevElement != null && prevElement instanceof FilterValue) ||
                (nextElement != null && nextElement instanceof FilterValue)) {
            throw new JPQLExecutionException("Filter syntax error near value: " + String.valueOf(value.getValue()),
                    FilterErrorCode.FILTER_VALUE_SYNTAX_ERROR);
        }
    }

    @SuppressWarnings("MethodMayBeStatic")
    @SyntaxCheck(FilterOperator.class)
    private void checkOperator(FilterOperator operator) throws JPQLExecutionException {
        ElementBase prevElement = operator.getPrevious();
        ElementBase nextElement = operator.getNext();

        // An arithmetic operator (add, sub, mul, div, mod) may not border another arithmetic
        // operator on either side; non-arithmetic operators pass both tests at once. For example,
        // "price add 1" passes because its neighbours are a Property and a FilterValue. "price add
        // sub 1" fails when add is checked, because the element after it, sub, is arithmetic.
        if (!SyntaxCheckerHelper.isSafeOperator(operator) &&
                !SyntaxCheckerHelper.isSafeOperator(prevElement)) {
            throw new JPQLExecutionException("Filter syntax error near operator: " +
                operator.getOperator().toString(), FilterErrorCode.FILTER_OPERATOR_SYNTAX_ERROR);
        }

        if (!SyntaxCheckerHelper.isSafeOperator(operator) &&
                !SyntaxCheckerHelper.isSafeOperator(nextElement)) {
            throw new JPQLExecutionException(
                    "Filter syntax error near operator: " + operator.getOperator().toString(),
                    FilterErrorCode.FILTER_OPERATOR_SYNTAX_ERROR);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    @SyntaxCheck(Property.class)
    private void checkProperty(Class clazz, Property property) throws JPQLExecutionException {
        // A Property whose type was not resolved is taken as a name the entity class does not
        // have, and the message names both.
        if (property.getType() == null) {
            throw new JPQLExecutionException("'" + property.getName() + "' is not property of entity: '"
                    + clazz.getName() + "'", FilterErrorCode.FILTER_PROPERTY_SYNTAX_ERROR);
        }
    }

    @SyntaxCheck(Property.class)
    private void checkIfPropertyIsSupported(Class clazz, Property property) throws JPQLExecutionException {
        // Some properties are refused per entity, matched by name ignoring case: relatedItems on
        // Keyword and content on ComponentPresentation. The class comparison is exact, so only
        // these two classes are covered.
        if (clazz == Keyword.class && property.getName().equalsIgnoreCase("relatedItems")) {
            throw new JPQLExecutionException("Property: '" + property.getName() + "' can not be used in filter operations.",
                    FilterErrorCode.FILTER_NOT_SUPPORTED_PROPERTY);
        } else if (clazz == ComponentPresentation.class && property.getName().equalsIgnoreCase("content")) {
            throw new JPQLExecutionException("Property: '" + property.getName() + "' can not be used in filter operations.",
                    FilterErrorCode.FILTER_NOT_SUPPORTED_PROPERTY);
        }
    }
}
