package com.telmerex.webservices.odata.input.jpql.syntax;

import com.telmerex.webservices.odata.input.jpql.elements.ElementBase;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a checking method found by reflection; RUNTIME retention is required, since the annotation
 * is read at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@interface SyntaxCheck {

    /**
     * Type of input argument checking method is expecting.
     *
     * @return type of input argument checking method is expecting
     */
    Class<?> value() default ElementBase.class;
}
