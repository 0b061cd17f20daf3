/*
 * Expands an isof token into a fixed sequence of filter elements that compares a boolean, worked
 * out here in Java, with true. resolveCustom builds an instance whose constructor splits the token
 * on hyphens, looks up the named property on the given class and checks its Java type against the
 * OData type named in the token. The resulting operators and values are handed back as a list for
 * the caller to place in the filter, while the instance's own getHql contributes no text.
 * isResolvable tells callers which tokens to route here, relying on FilterKeyword's ISOF
 * detection.
 */
package com.telmerex.webservices.odata.input.jpql.elements.filter;

import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.elements.ElementBase;
import com.telmerex.webservices.odata.input.jpql.elements.Property;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FilterFunctionCustom extends ElementBase {
    private final static Logger LOG = LoggerFactory.getLogger(FilterFunctionCustom.class);

    private final List<ElementBase> elements = new LinkedList<>();

    /**
     * Maps OData type names to the Java type names that count as a match; several names are joined
     * with "|" so that a primitive and its wrapper both match.
     */
    enum ClassType {
        EdmString("java.lang.String"),
        EdmBoolean("boolean|java.lang.Boolean"),
        EdmDateTime("java.util.Date"),
        EdmInt32("int|java.lang.Integer"),
        EdmDecimal("java.lang.Float"),
        EdmNULL("NULL");

        private final String className;

        ClassType(String className) {
            this.className = className;
        }

        /**
         * Matches by enum constant name after removing dots, so "Edm.Int32" becomes "EdmInt32";
         * unknown names give EdmNULL rather than null.
         */
        private static ClassType findClass(String className) {
            for (ClassType clazz : ClassType.values()) {
                if (clazz.toString().equals(className.replace(".", ""))) {
                    return clazz;
                }
            }
            return EdmNULL;
        }

        private String getClassName() {
            return className;
        }
    }

    public static List<ElementBase> resolveCustom(Class clazz, String token) throws JPQLExecutionException {

        // A null class yields an empty list without building an instance.
        if(clazz == null){
            return new LinkedList<>();
        }
        FilterFunctionCustom functionCustom = new FilterFunctionCustom(clazz, token);
        return functionCustom.elements;
    }

    private FilterFunctionCustom(Class clazz, String token) throws JPQLExecutionException {
        // Only tokens of exactly three hyphen-separated parts, such as "ISOF-age-Edm.Int32",
        // produce elements; any other shape leaves the list empty.
        String[] args = token.split("-");
        if (args.length == 3) {
            // The type check is settled here, so the filter receives "( true eq true )" or "(
            // false eq true )".
            elements.add(new FilterOperator("("));
            elements.add(executeIsOfFunction(clazz,args[1], args[2]));
            elements.add(new FilterOperator("eq"));
            elements.add(new FilterValue("true"));
            elements.add(new FilterOperator(")"));
        }
    }

    /**
     * Uses a substring test: a property of type java.lang.Integer gives "true" for Edm.Int32
     * because its name appears in "int|java.lang.Integer". Unknown OData types and a null property
     * type give "false".
     */
    private FilterValue executeIsOfFunction(Class persistentClass, String propertyName, String odataClassName) throws JPQLExecutionException {
        Property property = new Property(persistentClass, propertyName);
        ClassType classType = ClassType.findClass(odataClassName);
        if (classType != ClassType.EdmNULL) {
            String desiredType = classType.getClassName();
            Class returnType = property.getType();
            if(returnType != null){
                boolean isInstanceOf = desiredType.contains(returnType.getName());
                return new FilterValue(isInstanceOf ? "true" : "false");
            }
        }
        return new FilterValue("false");
    }

    public static boolean isResolvable(String token){
        return FilterKeyword.Keyword.getKeyword(token) == FilterKeyword.Keyword.ISOF;
    }

    @Override
    public StringBuilder getHql() {
        return null;
    }
}
