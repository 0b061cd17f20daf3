/*
 * Chooses a relation resolver from the type name of the target entity. ComponentPresentations gets
 * a LinkRelationResolver, while Keywords and CustomMetas both get a KeywordRelationResolver. Any
 * other target, including a null one, is logged and rejected with an ODataStorageException.
 */
package com.telmerex.webservices.odata.relations;

import com.telmerex.webservices.odata.exceptions.ODataStorageException;
import com.telmerex.webservices.odata.input.handler.ODataEntityRelationElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelationResolverFactory {
    private static final Logger LOG = LoggerFactory.getLogger(RelationResolverFactory.class);

    public static AbstractRelationResolver getRelationResolver(ODataEntityRelationElement entityFrom, ODataEntityRelationElement entityTo) throws ODataStorageException {
        AbstractRelationResolver resolver = null;
        // get resolver for CPs
        if (entityTo != null && "ComponentPresentations".equals(entityTo.getIdInputElementType().getType().getName())) {
            resolver = new LinkRelationResolver();
        } else {
            // get relation for keyword
            if (entityTo != null && "Keywords".equals(entityTo.getIdInputElementType().getType().getName())) {
                resolver = new KeywordRelationResolver();
            } else {
            	// get relation for custom meta
                if (entityTo != null && "CustomMetas".equals(entityTo.getIdInputElementType().getType().getName())) {
                    // CustomMetas maps to the same resolver class as Keywords, so both relations
                    // are resolved the same way.
                    resolver = new KeywordRelationResolver();
                } else {
                    // On this path the log always reads entityFrom's type name, so entityFrom must
                    // be non-null here. A null entityTo is logged as null instead of being
                    // dereferenced.
                    LOG.error("Not supported relation between {} and {}", entityFrom.getIdInputElementType().getType().getName(),
                            entityTo != null ? entityTo.getIdInputElementType().getType().getName() : null);
                    throw new ODataStorageException("Not supported relation");
                }
            }
        }
        return resolver;
    }

}
