/*
 * Represents the comma that separates order-by terms. Only the exact token "," becomes COMMA and
 * emits " , ", padded with spaces so neighbouring terms stay apart; any other token becomes EMPTY
 * and emits nothing. isValidOperator lets callers test a token before building an element.
 */
package com.telmerex.webservices.odata.input.jpql.elements.orderby;

import com.telmerex.webservices.odata.input.jpql.elements.ElementBase;

public class OrderByOperator extends ElementBase {
    private final Operator operator;

    private enum Operator {

        COMMA(" , "),
        EMPTY("");

        private final String strOperator;
        Operator(String text) {
            strOperator = text;
        }

        public static Operator getOperator(String op) {
            // Exact match only, so a comma with surrounding spaces, such as " , ", is not
            // recognised.
            if(",".equals(op)) {
                return COMMA;
            } else{
                return EMPTY;
            }
        }
        private String getOperator() {
            return strOperator;
        }
    }

    public OrderByOperator(String operator) {
        this.operator = Operator.getOperator(operator);
    }

    public boolean isEmpty() {
        return operator == Operator.EMPTY;
    }

    public static boolean isValidOperator(String token){
        return Operator.getOperator(token) != Operator.EMPTY;
    }

    @Override
    public StringBuilder getHql() {
        return new StringBuilder(operator.getOperator());
    }
}
