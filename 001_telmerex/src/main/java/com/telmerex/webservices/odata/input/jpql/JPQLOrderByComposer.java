/*
 * Turns an OData-style orderby expression into a JPQL ORDER BY clause. The constructor parses the
 * expression once, and each getHql call renders the parsed elements in order, prefixing every
 * property with the o0. alias.
 */
package com.telmerex.webservices.odata.input.jpql;

import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.input.jpql.elements.ComposerBase;
import com.telmerex.webservices.odata.input.jpql.elements.ElementBase;
import com.telmerex.webservices.odata.input.jpql.elements.ElementParser;
import com.telmerex.webservices.odata.input.jpql.elements.Property;
import com.telmerex.webservices.odata.input.jpql.elements.orderby.OrderByDirection;
import com.telmerex.webservices.odata.input.jpql.elements.orderby.OrderByOperator;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JPQLOrderByComposer extends ComposerBase {
    private static final Logger LOG = LoggerFactory.getLogger(JPQLOrderByComposer.class);

    private static final String ALIAS_TABLE = "o0.";

    private List<ElementBase> elements = new LinkedList<ElementBase>();

    public JPQLOrderByComposer(Class persistentClass, String stringExpression) {
        super(persistentClass);

        elements = ElementParser.parseOrderBy(persistentClass, stringExpression);
    }

    /**
     * Properties and unrecognised elements are followed by a space, while direction and
     * OrderByOperator elements are appended bare, so their own hql supplies any separator. An
     * empty rendering returns an empty builder without the ORDER BY keyword, so callers can append
     * the result unconditionally.
     */
    public StringBuilder getHql() {
        StringBuilder hql = new StringBuilder();
        for (ElementBase element: elements) {
            if (element instanceof Property) {
                Property property = (Property)element;
                hql.append(ALIAS_TABLE).append(property.getHql()).append(" ");
            } else if (element instanceof OrderByDirection || element instanceof OrderByOperator) {
                hql.append(element.getHql());
            } else {
                hql.append(element.getHql()).append(" ");
            }
        }
        StringBuilder ret = new StringBuilder();
        if (StringUtils.isNotEmpty(hql.toString())) {
            ret.append(" ORDER BY ");
        }

        ret.append(hql);
        LOG.debug("composed hql is: {}", ret);
        return ret;
    }

    public List<ElementBase> getElements() {
        return elements;
    }
}
