/*
 * Resolves the one Template that a ComponentPresentation entry points to, reusing the Template
 * query and entry building inherited from TemplatesResolver. Requests for a single entry or a
 * whole collection are answered with error responses, so the relation path is the only one that
 * returns data.
 */
package com.telmerex.webservices.odata.resolver;

import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.wrappers.ComponentPresentationPropertyWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateResolver extends TemplatesResolver {
    private static final Logger LOG = LoggerFactory.getLogger(TemplateResolver.class);

    public TemplateResolver(final ODataInputElement inputElement) {
        super(inputElement);
    }

    /**
     * Overrides the parent's identifier-based lookup so that this resolver never serves an entry
     * on its own; the error message points callers to the Templates entry form instead.
     */
    @Override
    protected ODataBase resolveEntry() {
        LOG.debug("Resolve entry on Schema relation is not supported");
        return new ODataErrorResponse("", "Template is not a valid Collection, use '/Templates(ItemId=integer,PublicationId=integer)'");
    }

    @Override
    protected ODataBase resolveCollection() {
        LOG.debug("Resolve collection on Template relation is not supported");
        return new ODataErrorResponse("", "Template is not a valid Collection, use '/Templates'");
    }

    /**
     * Unlike the parent, this ignores whether the input is a collection. The template and
     * publication ids come from the ComponentPresentation's own properties rather than from URL
     * identifiers. The single match is built with namespaces because it is returned as a
     * standalone entry. Any other related type gets the base relation error.
     */
    @Override
    protected ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException, JPQLExecutionException {
        if (relatedEntry.getEntryType() == DefaultDataTypeBundle.COMPONENTPRESENTATIONS) {
            LOG.debug("Resolving Template relation for ComponentPresentation: " + relatedEntry.getId());
            ComponentPresentationPropertyWrapper cpWrapper = (ComponentPresentationPropertyWrapper) relatedEntry.getPropertyWrapper();

            int templateId = parseIdentifier(cpWrapper.getTemplateId().getValue());
            int publicationId = parseIdentifier(cpWrapper.getPublicationId().getValue());
            LOG.debug("Resolved Template: " + templateId + " in Publication: " + publicationId + " for ComponentPresentation: " + relatedEntry.getId());
            return buildEntry(getTemplate(publicationId, templateId), true);
        } else {
            return generateRelationError(relatedEntry);
        }
    }
}
