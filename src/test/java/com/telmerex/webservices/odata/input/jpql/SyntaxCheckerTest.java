/*
 * Checks SyntaxChecker.checkFilterSyntax on PageMeta filters. Each filter string is first split
 * into elements by JPQLFilterComposer. A valid property comparison must return true. An unknown
 * property, a second value and a doubled operator must each throw JPQLExecutionException with its
 * own FilterErrorCode.
 */
package com.telmerex.webservices.odata.input.jpql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telmerex.storage.PageMeta;
import com.telmerex.webservices.odata.input.jpql.syntax.SyntaxChecker;
import com.telmerex.webservices.odata.input.jpql.syntax.SyntaxChecker.FilterErrorCode;

import org.junit.Test;

public class SyntaxCheckerTest {

    @Test
    public void acceptsAComparisonOfAPropertyWithAValue() throws Exception {
        assertTrue(SyntaxChecker.checkFilterSyntax(PageMeta.class, new JPQLFilterComposer(PageMeta.class, "Title eq 'Home'", "").getAllFilterElements()));
    }

    @Test
    public void rejectsMalformedFiltersAndUnknownPropertiesWithTheirCodes() {
        assertRejected("Unknown eq 'Home'", FilterErrorCode.FILTER_PROPERTY_SYNTAX_ERROR);
        assertRejected("Title eq 'Home' 'Away'", FilterErrorCode.FILTER_VALUE_SYNTAX_ERROR);
        assertRejected("Title eq 'Home' add add 'x'", FilterErrorCode.FILTER_OPERATOR_SYNTAX_ERROR);
    }

    private static void assertRejected(String filter, FilterErrorCode code) {
        try {
            SyntaxChecker.checkFilterSyntax(PageMeta.class, new JPQLFilterComposer(PageMeta.class, filter, "").getAllFilterElements());
            // fail throws AssertionError, which the catch below lets through, so a filter accepted
            // without an exception fails the test; the filter text is the message of a code
            // mismatch.
            fail("accepted: " + filter);
        } catch (JPQLExecutionException e) {
            assertEquals(filter, code, e.getErrorCode());
        }
    }
}
