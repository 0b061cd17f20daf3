package com.telmerex.webservices.odata.input.jpql.elements;

import com.telmerex.webservices.odata.input.jpql.elements.filter.FilterKeyword;
import com.telmerex.webservices.odata.input.jpql.elements.filter.FilterOperator;

/**
 * This class represents an expression in SQL as an object.
 * {@link ElementParser} produces chains of these objects out of an OData query.
 */
public abstract class ElementBase {


    private ElementBase previous;
    private ElementBase next;

    public abstract StringBuilder getHql();

    public final void setPrevious(ElementBase previous) {
        this.previous = previous;
    }

    public final ElementBase getPrevious(int distance) {
        ElementBase prev = previous;
        for (int i = 0; i < Math.abs(distance); i++) {
            if (prev != null) prev = prev.getPrevious();
        }
        return prev;
    }

    public final ElementBase getPrevious() {
        return previous;
    }

    public final void setNext(ElementBase next) {
        this.next = next;
    }

    public ElementBase getNext() {
        return next;
    }

    /**
     * Find out if value after '=' sign should be interpreted as float.
     *
     * @return true if the value should be compared as a float
     */
    public boolean shouldBeFloat() {

        ElementBase prev = this.getPrevious();
        FilterOperator operator;
        // determine if predicate should be float comparison
        if (prev != null && prev instanceof FilterOperator) {
            operator = (FilterOperator) prev;

            // PublishCount eq 10.0 - should be evaluated as float
            prev = prev.getPrevious();
            if (prev != null && (prev instanceof Property) && (((Property) prev).getType() == Float.class)) return true;
        }

        // otherwise look back for a FLOAT keyword at the expected distance
        int count = 0;
        while (prev != null && !(prev instanceof FilterKeyword)) {
            prev = prev.getPrevious();
            count++;
        }
        if (prev != null && (count == 2 || count == 4)) {
            return ((FilterKeyword) prev).getKeyword() == FilterKeyword.Keyword.FLOAT;
        }
        return false;
    }


}
