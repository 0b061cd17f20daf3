/*
 * Applies a change to the link between two OData entities. The factory picks a resolver from the
 * start and end elements, and the modification type decides whether the link is inserted, updated
 * or removed. Storage failures come back as ODataStorageException with a "Storage not available"
 * prefix.
 */
package com.telmerex.webservices.odata;

import com.telmerex.broker.StorageException;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.exceptions.ODataStorageException;
import com.telmerex.webservices.odata.input.handler.ODataEntityRelationElement;
import com.telmerex.webservices.odata.input.handler.ODataEntryRelationModificationType;
import com.telmerex.webservices.odata.relations.AbstractRelationResolver;
import com.telmerex.webservices.odata.relations.RelationResolverFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelationHandler {
    private static final Logger LOG = LoggerFactory.getLogger(RelationHandler.class);
    
    public void resolveRelation(ODataEntityRelationElement startElement, ODataEntityRelationElement endElement, 
            ODataEntryRelationModificationType relationModificationType) throws ODataParsingException, ODataStorageException {
        LOG.debug("Resolving relation on the webservice endpoint.");
        AbstractRelationResolver relationResolver;
        try {
            // The factory chooses the resolver from both ends of the relation, not from the start
            // element alone.
            relationResolver = RelationResolverFactory.getRelationResolver(startElement, endElement);
            
            // POST inserts, PUT and MERGE both update, and DELETE removes; any other value,
            // including null, does nothing once the resolver has been obtained.
            if (relationModificationType == ODataEntryRelationModificationType.POST) {
                relationResolver.insertRelation(startElement, endElement);
            } else if (relationModificationType == ODataEntryRelationModificationType.PUT
                    || relationModificationType == ODataEntryRelationModificationType.MERGE) {
                relationResolver.updateRelation(startElement, endElement);
            } else if (relationModificationType == ODataEntryRelationModificationType.DELETE) {
                //Remove a relation to this entity
                relationResolver.removeRelation(startElement, endElement);
            }
        } catch (ODataStorageException ex) {
            // An ODataStorageException from a resolver is wrapped again, so its message gains a
            // second "Storage not available: " prefix; ODataParsingException is not caught and
            // passes through unchanged.
            throw new ODataStorageException("Storage not available: " + ex.getMessage(), ex);
        } catch (StorageException ex) {
            throw new ODataStorageException("Storage not available: " + ex.getMessage(), ex);
        }
    }
}
