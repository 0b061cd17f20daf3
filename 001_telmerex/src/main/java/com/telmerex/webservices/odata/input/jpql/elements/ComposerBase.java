/*
 * Keeps the entity class given to the protected constructor in a field that subclasses read
 * directly.
 */
package com.telmerex.webservices.odata.input.jpql.elements;

import com.telmerex.storage.BaseEntity;

public class ComposerBase {


    protected Class<? extends BaseEntity> persistentClass;

    protected ComposerBase(Class<? extends BaseEntity> persistentClass) {
        this.persistentClass = persistentClass;
    }
}
