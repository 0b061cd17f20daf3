/*
 * Handles the singular Template segment that follows a component presentation, reusing the builder
 * and template lookup of TemplatesResolver. Direct entry and collection requests are rejected with
 * error responses. Only a relation from a COMPONENTPRESENTATIONS entry produces a template entry,
 * and every other related type goes to generateRelationError.
 */
package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.wrappers.ComponentPresentationPropertyWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateResolver extends TemplatesResolver
{
    private final Logger log = LoggerFactory.getLogger(SchemaResolver.class);

    public TemplateResolver(ODataInputElement oDataInputElement)
    {
        super(oDataInputElement);
    }

    @Override
    protected ODataBase resolveEntry()
    {
        log.debug("Resolve entry on Schema relation is not supported");
        // Replaces TemplatesResolver's keyed lookup, so entry resolution in this class only
        // returns this error.
        return new ODataErrorResponse("", "Template is not a valid Collection, use '/Templates(ItemId=integer,PublicationId=integer)'");
    }

    @Override
    protected ODataBase resolveCollection()
    {
        log.debug("Resolve collection on Template relation is not supported");
        return new ODataErrorResponse("", "Template is not a valid Collection, use '/Templates'");
    }

    @Override
    protected ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException, JPQLExecutionException
    {
        if (relatedEntry.getEntryType() == ODataInputElementType.COMPONENTPRESENTATIONS)
        {
            log.debug("Resolving Template relation for ComponentPresentation: " + relatedEntry.getId());
            ComponentPresentationPropertyWrapper componentPresentationPropertyWrapper =
                    (ComponentPresentationPropertyWrapper) relatedEntry.getPropertyWrapper();
            // The template and publication ids come from the related component presentation's
            // properties, not from URL identifiers, so this segment needs no keys of its own.
            int templateId = parseIdentifier(componentPresentationPropertyWrapper.getTemplateId().getValue());
            int publicationId = parseIdentifier(componentPresentationPropertyWrapper.getPublicationId().getValue());
            log.debug("Resolved Template: " + templateId + " in Publication: " + publicationId + " for ComponentPresentation: " + relatedEntry.getId());
            // Uses the inherited static getTemplate lookup and builds a standalone entry with the
            // flag set to true.
            return buildEntry(getTemplate(publicationId, templateId), true);
        }
        else
        {
            return generateRelationError(relatedEntry);
        }
    }
}
