/*
 * Handles the singular Component navigation: from a ComponentPresentations or CustomMetas entry it
 * returns the one component that entry points to, the two relations that ComponentsResolver
 * answers with an error. It reuses the parent's constructor, entry builder and static getComponent
 * lookup. It overrides direct entry and collection requests so that they only return usage errors.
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
import com.telmerex.webservices.odata.model.wrappers.CustomMetaPropertyWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentResolver extends ComponentsResolver {
    private static final Logger LOG = LoggerFactory.getLogger(ComponentResolver.class);

    public ComponentResolver(ODataInputElement oDataInputElement) {
        super(oDataInputElement);
    }

    @Override
    protected ODataBase resolveEntry() {
        // Entry lookup is not supported on this relation
        LOG.debug("Resolve entry on Component relation is not supported");
        // Points callers to the Components set, whose keyed form takes ItemId and PublicationId.
        return new ODataErrorResponse("", "Component is not a valid Collection, use '/Components(ItemId=integer,PublicationId=integer)'");
    }

    @Override
    protected ODataBase resolveCollection() {
        LOG.debug("Resolve collection on Component relation is not supported");
        return new ODataErrorResponse("", "Component is not a valid Collection, use '/Components'");
    }

    @Override
    protected ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException, JPQLExecutionException {
        // The two supported sources name the component differently: a presentation wrapper exposes
        // ComponentId, while a custom meta wrapper exposes ItemId.
        if (relatedEntry.getEntryType() == DefaultDataTypeBundle.COMPONENTPRESENTATIONS) {
            LOG.debug("Resolving Component relation for ComponentPresentations: " + relatedEntry.getId());
            ComponentPresentationPropertyWrapper cpPropertyWrapper
                    = (ComponentPresentationPropertyWrapper) relatedEntry
                    .getPropertyWrapper();
            int cpComponentId = parseIdentifier(cpPropertyWrapper.getComponentId().getValue());
            int cpPublicationId = parseIdentifier(cpPropertyWrapper.getPublicationId().getValue());
            LOG.debug("Resolved Component: "
                    + cpComponentId
                    + " in Publication: "
                    + cpPublicationId
                    + " for ComponentPresentation: "
                    + relatedEntry.getId());
            // Returns a single entry rather than a feed; e.g. a presentation with ComponentId 120
            // and PublicationId 3 leads to getComponent(3, 120), publication first.
            return buildEntry(getComponent(cpPublicationId, cpComponentId), true);
        } else if (relatedEntry.getEntryType() == DefaultDataTypeBundle.CUSTOMMETAS) {
            LOG.debug("Resolving Component relation for CustomMetas: " + relatedEntry.getId());
            CustomMetaPropertyWrapper cmPropertyWrapper
                    = (CustomMetaPropertyWrapper) relatedEntry.getPropertyWrapper();
            int cmComponentId = parseIdentifier(cmPropertyWrapper.getItemId().getValue());
            int cmPublicationId = parseIdentifier(cmPropertyWrapper.getPublicationId().getValue());
            LOG.debug("Resolved Component: "
                    + cmComponentId
                    + " in Publication: "
                    + cmPublicationId
                    + " for CustomMeta: "
                    + relatedEntry.getId());
            return buildEntry(getComponent(cmPublicationId, cmComponentId), true);
        } else {
            // Other entry types fall through to the base relation error.
            return generateRelationError(relatedEntry);
        }
    }
}
