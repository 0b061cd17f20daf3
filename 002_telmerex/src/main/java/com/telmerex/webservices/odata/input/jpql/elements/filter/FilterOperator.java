/*
 * Maps filter operator tokens such as "eq", "and", "(" or "," to JPQL text fragments. A
 * FilterOperator resolves its token once through the enum lookup, and getHql then emits the
 * matching fragment. A token that matches no constant becomes EMPTY, which isValidOperator reports
 * as not valid.
 */
package com.telmerex.webservices.odata.input.jpql.elements.filter;

import com.telmerex.webservices.odata.input.jpql.elements.ElementBase;

/**
 * Definition of supported Filter Operator.
 *
 */
public class FilterOperator extends ElementBase
{
    public enum Operator
    {
        EQ("="), NE("!="), GT(">"), GE(">="), LT("<"), LE("<="), AND(" AND "), OR(" OR "), NOT(" NOT "), LEFT_BRACKET(
                "("), RIGHT_BRACKET(")"), ADD(" + "), SUB(" - "), MUL(" * "), DIV(" / "), MOD(" MOD"), COMMA(" , "), NULL(
                " NULL "), EMPTY("");

        private final String strOperator;

        private static Operator getOperator(String op)
        {
            for (Operator operator : Operator.values())
            {
                // The constant's name is compared with the upper-cased token, so matching ignores
                // case: "ge" becomes "GE" and selects GE, whose fragment is ">=". Symbol tokens
                // can never equal a name, so brackets and the comma are checked separately.
                if (operator.toString().equals(op.toUpperCase()))
                {
                    return operator;
                }
                else if ("(".equals(op))
                {
                    return LEFT_BRACKET;
                }
                else if (")".equals(op))
                {
                    return RIGHT_BRACKET;
                }
                else if (",".equals(op))
                {
                    return COMMA;
                }
            }
            // Reached only when no constant name or symbol matched; callers treat EMPTY as "not an
            // operator".
            return EMPTY;
        }

        private String getOperator()
        {
            return this.strOperator;
        }

        private Operator(String op)
        {
            this.strOperator = op;
        }
    };

    private final Operator operator;

    /**
     * @return the operator
     */
    public Operator getOperator()
    {
        return operator;
    }

    public FilterOperator(String operator)
    {
        this.operator = Operator.getOperator(operator);
    }

    /**
     * @param token -
     *            string that can represent valid operator in JPA query
     * @return true if token is a valid operator
     */
    public static boolean isValidOperator(String token)
    {
        return Operator.getOperator(token) != Operator.EMPTY;
    }

    @Override
    public StringBuilder getHql()
    {
        // Logical operators carry their own surrounding spaces (for example "and" yields " AND "),
        // so fragments can be appended directly without extra separators.
        return new StringBuilder(this.operator.getOperator());
    }
}
