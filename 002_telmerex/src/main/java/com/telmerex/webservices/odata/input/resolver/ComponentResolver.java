/*
 * Resolves the singular Component navigation that follows a component presentation or a custom
 * meta. It reuses ComponentsResolver's constructor chain and its static getComponent lookup.
 * Direct entry and collection requests are refused with an error body that points to the plural
 * Components paths, so only resolveRelation returns data. Its branches read publication and
 * component ids from the parent's property wrapper and return one entry built with namespaces.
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
import com.telmerex.webservices.odata.model.wrappers.CustomMetaPropertyWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves Component relations.<br/>
 * Resolvable relations:<br/>
 * <ul>
 * <li>{@link ODataInputElementType#COMPONENTPRESENTATIONS}
 * <li>{@link ODataInputElementType#CUSTOMMETAS}
 * </ul>
 */
public class ComponentResolver extends ComponentsResolver
{
    /**
     * Per-instance logger, used only for debug tracing of refused requests and resolved relations.
     */
    private final Logger log = LoggerFactory.getLogger(ComponentResolver.class);

    public ComponentResolver(ODataInputElement oDataInputElement)
    {
        super(oDataInputElement);
    }

    /**
     * Always refuses; the message names the keyed Components path to use instead.
     */
    @Override
    protected ODataBase resolveEntry()
    {
        log.debug("Resolve entry on Component relation is not supported");
        return new ODataErrorResponse("", "Component is not a valid Collection, use '/Components(ItemId=integer,PublicationId=integer)'");
    }

    /**
     * Always refuses; the message points to the plain Components collection.
     */
    @Override
    protected ODataBase resolveCollection()
    {
        log.debug("Resolve collection on Component relation is not supported");
        return new ODataErrorResponse("", "Component is not a valid Collection, use '/Components'");
    }

    /**
     * Handles exactly the two parent types that ComponentsResolver answers with an error message,
     * so this subclass serves those paths.
     */
    @Override
    protected ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException,
                                                                JPQLExecutionException
    {
        // Resolving relation after ComponentPresentations
        if (relatedEntry.getEntryType() == ODataInputElementType.COMPONENTPRESENTATIONS)
        {

            log.debug("Resolving Component relation for ComponentPresentations: " + relatedEntry.getId());
            // Presentations carry their component id as ComponentId. For example, a presentation
            // with PublicationId=3 and ComponentId=42 resolves Component 42 in Publication 3.
            ComponentPresentationPropertyWrapper cpPropertyWrapper = ((ComponentPresentationPropertyWrapper) relatedEntry.getPropertyWrapper());
            int cpComponentId = parseIdentifier(cpPropertyWrapper.getComponentId().getValue());
            int cpPublicationId = parseIdentifier(cpPropertyWrapper.getPublicationId().getValue());
            log.debug("Resolved Component: " + cpComponentId + " in Publication: " + cpPublicationId +
                      " for ComponentPresentation: " + relatedEntry.getId());
            return buildEntry(getComponent(cpPublicationId, cpComponentId), true);
        }

        // Resolving relation after CustomMetas
        if (relatedEntry.getEntryType() == ODataInputElementType.CUSTOMMETAS)
        {
            log.debug("Resolving Component relation for CustomMetas: " + relatedEntry.getId());
            CustomMetaPropertyWrapper cmPropertyWrapper = ((CustomMetaPropertyWrapper) relatedEntry.getPropertyWrapper());
            // Custom metas hold the owning item's id as ItemId, which is used here as the
            // component id.
            int cmComponentId = parseIdentifier(cmPropertyWrapper.getItemId().getValue());
            int cmPublicationId = parseIdentifier(cmPropertyWrapper.getPublicationId().getValue());
            log.debug("Resolved Component: " + cmComponentId + " in Publication: " + cmPublicationId +
                      " for CustomMeta: " + relatedEntry.getId());
            return buildEntry(getComponent(cmPublicationId, cmComponentId), true);
        }

        // Any other parent, including schemas and keywords that ComponentsResolver handles, is
        // rejected here.
        return generateRelationError(relatedEntry);
    }
}
