/*
 * Turns an order-by direction token into the text appended to the query: asc or desc in any letter
 * case become " ASC " or " DESC ". Any other token becomes an empty direction that emits nothing.
 * isValidDirection lets the parser test a token before constructing one.
 */
package com.telmerex.webservices.odata.input.jpql.elements.orderby;

import com.telmerex.webservices.odata.input.jpql.elements.ElementBase;

public class OrderByDirection extends ElementBase {
    private final Direction direction;

    private enum Direction {
        ASC(" ASC "),
        DESC(" DESC "),
        EMPTY("");

        private final String strDirection;
        Direction(String text) {
            strDirection = text;
        }

        /**
         * Compares enum names with the upper-cased token; "empty" also maps to EMPTY, so it is
         * rejected like any unknown word.
         */
        public static Direction getDirection(String op) {
            for(Direction operator: Direction.values()) {
                if(operator.toString().equals(op.toUpperCase())) {
                    return operator;
                }
            }
            return EMPTY;
        }
        private String getDirection() {
            return strDirection;
        }
    }

    public OrderByDirection(String direction) {
        this.direction = Direction.getDirection(direction);
    }

    public boolean isEmpty() {
        return direction == Direction.EMPTY;
    }

    public static boolean isValidDirection(String token){
        return Direction.getDirection(token) != Direction.EMPTY;
    }
    @Override
    public StringBuilder getHql() {
        return new StringBuilder(direction.getDirection());
    }
}
