/*
 * Rewrites OData function calls and the mod operator in a filter string into SQL-style text that
 * ElementParser can tokenize. Each pattern in functionPatterns is applied in array order; after a
 * match is rewritten with replaceFirst the matcher is rebuilt on the new string, so repeated calls
 * are rewritten one at a time. Replacements use OData operator words such as eq, gt, add and sub
 * so they still tokenize as operators, and isof collapses to one hyphen-joined token.
 */
package com.telmerex.webservices.odata.input.jpql.elements;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FunctionTranslator transform strings so they can be parsed into {@link ElementBase} objects
 * <ul>
 * <li>substringof(a,b) --> LOCATE(a, b) gt 0</li>
 * <li>substring(a,b) -->  SUBSTRING(a, b + 1, LEN(a))</li>
 * <li>substring(a,b,c) -->  SUBSTRING(a, b + 1, c)</li>
 * <li>startswith(a,b) -->     LOCATE(b,a)=1</li>
 * <li>endswith(a,b) -->   LOCATE(b,a)=Len(a)-Len(b)+1</li>
 * <li>indexof(a,b) -->    LOCATE(b, a)-1</li>
 * <li>round(a)-->         ROUND(CAST(a AS float), 0)</li>
 * <li>floor(a)-->         FLOOR(CAST(a AS float))</li>
 * <li>ceiling(a)-->       CEILING(CAST(a AS float))</li>
 * <li>ISOF(a, 'b')--> ISOF-a-b</li>
 * <li>a mod b -->         MOD(a,b)</li>
 * </ul>
 */
class FunctionTranslator {

    /**
     * Function name is group 1; the two arguments, groups 2 and 3, are each a lazily matched
     * quoted string or a word or path token.
     */
    private static final String TWO_ARGS_FUNC = "\\s*\\(\\s*('.+?'|[\\w+/.-]+)\\s*,\\s*('.+?'|[\\w+/.-]+)\\s*\\)";
    /**
     * Only the first argument may be quoted; start and length must be digits, captured as groups 3
     * and 4.
     */
    private static final String TREE_ARGS_FUNC = "\\s*\\(\\s*('.+?'|[\\w+/.-]+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)";
    private static final String ONE_ARG_FUNC = "\\s*\\(\\s*([\\w+/.-]+)\\s*\\)";
    /**
     * Groups are left operand, keyword, right operand; trailing whitespace is consumed, so Count
     * mod 2 eq 0 becomes MOD(Count, 2)eq 0, which FILTER_PATTERN still splits at the parenthesis.
     */
    private static final String MODULO = "([\\w+/.-]+)\\s+(mod|MOD)\\s*([\\w+/.-]+)(?:\\s+|$)";
    /**
     * The type name must be quoted; the replacement strips the quotes.
     */
    private static final String TWO_PARAM_ISOF_FUNC = "\\s*\\(\\s*([\\w+/.-]+)\\s*,\\s*('.+?')\\s*\\)";

    /**
     * The two-argument substring pattern needs its closing parenthesis right after the second
     * argument, so substring(a,1,2) is left for the three-argument pattern.
     */
    private static final java.util.regex.Pattern[] functionPatterns
            = new java.util.regex.Pattern[]{java.util.regex.Pattern.compile("(substringof|SUBSTRINGOF)" + TWO_ARGS_FUNC),
            java.util.regex.Pattern.compile("(substring|SUBSTRING)" + TWO_ARGS_FUNC),
            java.util.regex.Pattern.compile("(substring|SUBSTRING)" + TREE_ARGS_FUNC),
            java.util.regex.Pattern.compile("(startswith|STARTSWITH)" + TWO_ARGS_FUNC),
            java.util.regex.Pattern.compile("(startswith|STARTSWITH)" + TWO_ARGS_FUNC),
            java.util.regex.Pattern.compile("(endswith|ENDSWITH)" + TWO_ARGS_FUNC),
            java.util.regex.Pattern.compile("(indexof|INDEXOF)" + TWO_ARGS_FUNC),
            java.util.regex.Pattern.compile("(round|ROUND)" + ONE_ARG_FUNC),
            java.util.regex.Pattern.compile("(floor|FLOOR)" + ONE_ARG_FUNC),
            java.util.regex.Pattern.compile("(ceiling|CEILING)" + ONE_ARG_FUNC),
            java.util.regex.Pattern.compile("(isof|IsOf|ISOF)" + TWO_PARAM_ISOF_FUNC),
            java.util.regex.Pattern.compile(MODULO)};

    /**
     *
     * @param queryString  An OData query (e.g $filter=substringof('A',b) ) or just a masked query string.
     * @param dialect  The database dialect.
     * @return Translated String (query) is returned. All OData functions are replaced by SQL compliant functions or masks
     * (for ISOF)
     */
    public static String transform(String queryString, String dialect){

        // Null input yields an empty string, which ElementParser tokenizes to nothing.
        if (queryString == null) return "";

        String query = queryString;

        Matcher matcher;

        // check all patterns and if match is found, translate query to SQL
        for (Pattern functionPattern : functionPatterns) {
            matcher = functionPattern.matcher(query);
            while (matcher.find()) {
                // For MODULO, group 1 is the left operand rather than a name, so that case falls
                // through to the check on group 2.
                String functionName = matcher.group(1).toLowerCase();

                // groupCount tells the two substring forms apart. OData positions start at 0 and
                // LOCATE and SUBSTRING at 1, hence add 1 and sub 1: substring(T,2) becomes
                // SUBSTRING(T,2 add 1, LENGTH(T)), and indexof gives -1 when LOCATE returns 0.
                // endswith expects LENGTH(a) minus LENGTH(b) plus 1, e.g. 5 - 2 + 1 = 4.
                // quoteReplacement keeps $ and \ in arguments literal.
                if ("substringof".equals(functionName))
                    query = matcher.replaceFirst(Matcher.quoteReplacement("(LOCATE(" + matcher.group(2) + "," + matcher.group(3) + " ) gt 0)"));

                else if ("substring".equals(functionName) && matcher.groupCount() == 3)
                    query = matcher.replaceFirst(Matcher.quoteReplacement("SUBSTRING(" + matcher.group(2) + "," + matcher.group(3) + " add 1, LENGTH(" + matcher.group(2) + "))"));

                else if ("substring".equals(functionName) && matcher.groupCount() == 4)
                    query = matcher.replaceFirst(Matcher.quoteReplacement("SUBSTRING(" + matcher.group(2) + "," + matcher.group(3) + " add 1, " + matcher.group(4) + ")"));

                else if ("startswith".equals(functionName))
                    query = matcher.replaceFirst(Matcher.quoteReplacement("(LOCATE(" + matcher.group(3) + "," + matcher.group(2) + " ) eq 1)"));

                else if ("endswith".equals(functionName))
                    query = matcher.replaceFirst(Matcher.quoteReplacement("(LOCATE(" + matcher.group(3) + "," + matcher.group(2) + " ) eq (LENGTH(" + matcher.group(2) + ") sub LENGTH(" + matcher.group(3) + ") add 1))"));

                else if ("indexof".equals(functionName))
                    query = matcher.replaceFirst(Matcher.quoteReplacement("(LOCATE(" + matcher.group(3) + "," + matcher.group(2) + " ) sub 1)"));

                else if ("round".equals(functionName))
                    query = matcher.replaceFirst(Matcher.quoteReplacement("ROUND(CAST(" + matcher.group(2) + " AS float), 0)"));

                else if ("floor".equals(functionName))
                    query = matcher.replaceFirst(Matcher.quoteReplacement("FLOOR(CAST(" + matcher.group(2) + " AS float))"));

                else if ("ceiling".equals(functionName))
                    query = matcher.replaceFirst(Matcher.quoteReplacement("CEILING(CAST(" + matcher.group(2) + " AS float))"));

                else if ("mod".equalsIgnoreCase(matcher.group(2))) {
                    // Builds MOD(a, b) from the two operands; the isof branch below turns
                    // isof(X,'T') into ISOF-X-T.
                    query = matcher.replaceFirst(Matcher.quoteReplacement("MOD(" + matcher.group(1) + ", " + matcher.group(3) + ")"));

                } else if ("isof".equals(functionName))
                    query = matcher.replaceFirst(Matcher.quoteReplacement("ISOF-" + matcher.group(2) + "-" + matcher.group(3).substring(1, matcher.group(3).length() - 1)));

                // replaceFirst returns a new string the old matcher does not see, so it is rebuilt
                // and scanning restarts from the beginning of the rewritten query.
                matcher = functionPattern.matcher(query);
            }
        }
        return query;
    }
}
