/*
 * Recognises filter function and operator keywords in tokens and turns each into the JPQL text to
 * emit; for example, toupper becomes " UPPER". The constructor resolves the token once, and getHql
 * then returns the stored text. Unrecognised tokens fall back to EMPTY, which emits nothing and
 * makes isValidKeyword return false.
 */
package com.telmerex.webservices.odata.input.jpql.elements.filter;

import com.telmerex.webservices.odata.input.jpql.elements.ElementBase;

public class FilterKeyword extends ElementBase {
    private final Keyword keyword;

    public enum Keyword {
        CONCAT(" CONCAT"),
        SUBSTRING(" SUBSTRING"),
        TRIM(" TRIM"),
        LENGTH(" LENGTH"),
        TOUPPER(" UPPER"),
        TOLOWER(" LOWER"),
        DAY(" DAY"),
        MONTH(" MONTH"),
        YEAR(" YEAR"),
        HOUR(" HOUR"),
        MINUTE(" MINUTE"),
        SECOND(" SECOND"),
        FLOOR(" FLOOR"),
        CEILING(" CEILING"),
        ROUND(" ROUND"),
        LIKE(" LIKE"),
        LOCATE(" LOCATE"),
        REPLACE(" REPLACE"),
        IN(" IN "),
        FLOAT(" float"),
        BOOLEAN(" boolean"),
        CAST(" CAST"),
        AS(" AS "),
        EMPTY(""),
        SUBSTRINGOF(" SUBSTRINGOF"),
        ENDSWITH(" ENDSWITH"),
        STARTSWITH(" STARTSWITH"),
        INDEXOF(" INDEXOF"),
        ISOF(" ISOF");

        private final String strFunction;
        Keyword(String function) {
            strFunction = function;
        }

        /**
         * Compares enum names with the upper-cased token, so "tolower" gives TOLOWER. A token
         * containing "ISOF-" gives ISOF, which is how isof calls that carry their arguments are
         * recognised. The token "empty" maps to EMPTY and is therefore rejected like an unknown
         * word.
         */
        public static Keyword getKeyword(String token) {
            for(Keyword operator: Keyword.values()) {
                if(operator.toString().equals(token.toUpperCase())) {
                    return operator;
                }
                if(token.contains("ISOF-")){
                    return ISOF;
                }
            }
            return EMPTY;
        }
        private String getKeyword() {
            return strFunction;
        }
    }

    public FilterKeyword(String token) {
        keyword = Keyword.getKeyword(token);
    }

    public static boolean isValidKeyword(String token){
        return Keyword.getKeyword(token) != Keyword.EMPTY;
    }

    @Override
    public StringBuilder getHql() {
        return new StringBuilder(keyword.getKeyword());
    }

    public Keyword getKeyword() {
        return keyword;
    }
}
