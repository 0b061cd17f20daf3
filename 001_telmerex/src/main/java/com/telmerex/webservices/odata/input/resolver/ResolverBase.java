package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.storage.BaseEntity;
import com.telmerex.webservices.odata.builders.EntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class from where all entity resolvers are derived. Contains common functionality
 *
 */
public abstract class ResolverBase {
    private static final Logger LOG = LoggerFactory.getLogger(ResolverBase.class);

    protected ODataInputElement oDataInputElement;
    /**
     * -1 means unknown. getPublicationId fills it from the chained resolver.
     */
    private int publicationId = -1;
    private EntryBuilder entryBuilder;
    /**
     * These per-request values are overwritten by each resolve call and read later by buildEntry.
     * Set them before building entries.
     */
    private Map<String, String> requestParametersMap;
    private String requestUrl;
    private String baseUrl;

    protected ResolverBase(ODataInputElement oDataInputElement, EntryBuilder entryBuilder) {
        this.oDataInputElement = oDataInputElement;
        this.entryBuilder = entryBuilder;

    }

    /**
     * Resolving of the client requested URL is done by first checking and resolving possibly chained entities So for
     * Components(Id)/Pages/Component/Blueprint the first three parts will be handled in chained resolvers leaving the
     * last part to this resolver
     *
     * @param requestParametersMap
     * @return
     */
    public ODataBase resolve(Map<String, String> requestParametersMap, String baseUrl, String requestUrl) {
        // Stored before any resolving, because getPreviousResolved and buildEntry read these
        // fields.
        this.requestParametersMap = requestParametersMap;
        this.requestUrl = requestUrl;
        this.baseUrl = baseUrl;
        try {
            if (isChainedResolver()) {
                LOG.debug("Resolving a chained relation");
                // Check previous entry and see if should be execute on an entry
                ODataBase resolvedResult = getPreviousResolved();
                switch (resolvedResult.getBaseType()) {
                    case ENTRY:
                        LOG.debug("Resolving entry relation");
                        return resolveRelation((ODataEntry) resolvedResult);
                    case FEED:
                        // Previous entry was translated into a collection, no further resolving possible
                        LOG.debug("Resolving feed not possible, previous entry resulted in collection");
                        // A collection can only be the last element of a path, because relations
                        // are resolved from a single entry.
                        return new ODataErrorResponse("",
                                "Previously entry resulted in collection, only selected entities can be collections");
                    case ERROR:
                        LOG.debug("Chained error, returning original OData error response");
                        return resolvedResult;
                    default:
                        LOG.debug("Previous entry was unknown type, stopping resolving");
                        return new ODataErrorResponse("",
                                "Previous entry could not be resolved: " + ((ODataErrorResponse) resolvedResult)
                                        .getMessage());
                }
            } else {
                if (oDataInputElement.isCollection()) {
                    LOG.debug("Requested OData collection");
                    return resolveCollection();
                } else {
                    LOG.debug("Requested specific OData Entry");
                    return resolveEntry();
                }
            }

        } catch (FeedBuildingException e) {
            // resolve never throws these checked exceptions. They are turned into error responses
            // with an empty code, and the message keeps the cause's text.
            LOG.debug("Unable to build feed " + e.getMessage());
            return new ODataErrorResponse("", "Unable to build feed/entry based on input: " + e.getMessage());
        } catch (JPQLExecutionException e) {
            LOG.debug("Unable to build feed " + e.getMessage());
            return new ODataErrorResponse("", e.getMessage());
        }
    }

    /**
     * Base method for resolving one or more collection type inputs
     *
     * @return
     * @throws FeedBuildingException
     */
    protected abstract ODataBase resolveCollection() throws FeedBuildingException, JPQLExecutionException;

    /**
     * Base method for resolving a single entity request input
     *
     * @return
     */
    protected abstract ODataBase resolveEntry() throws JPQLExecutionException;

    /**
     * Base method for resolving a chained entity request input
     *
     * @return
     * @throws FeedBuildingException
     * @throws JPQLExecutionException
     */
    protected abstract ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException,
            JPQLExecutionException;

    
    /**
     * Check to optionally return binary data
     *
     * @return
     */
    public ODataBase getBinaryData() {
        // Returns null by default, meaning no binary data. Resolvers that serve binaries override
        // this.
        return null;
    }

    /**
     * Build the Simple entry
     *
     * @param baseEntity
     * @return
     * @throws FeedBuildingException
     * @throws JPQLExecutionException
     */
    protected ODataEntry buildEntry(BaseEntity baseEntity, boolean requireNamespaces) throws FeedBuildingException,
            JPQLExecutionException {
        // Keep the "No resource" wording of this exception. EntryExpander matches that substring
        // to skip an expanded link whose resource is missing.
        if (baseEntity != null) {
            // The shared builder is reconfigured for every entry. The base URL and parameters must
            // be set before constructEntry.
            entryBuilder.addEntity(baseEntity);
            entryBuilder.setBaseURL(baseUrl);
            entryBuilder.setRequestParametersMap(requestParametersMap);
            ODataEntry entry = entryBuilder.constructEntry(requireNamespaces);
            // This must run after constructEntry, and the entry's content must be non-null.
            setEntryContentType(entry);

            // Only the selected path element is expanded. Intermediate elements of a chain are
            // built without expansion.
            if (oDataInputElement.isSelectedElement()) {
                LOG.debug("Entry: " + entry.getEntryType() + " was selected, checking if expanding is needed");
                EntryExpander.expandEntry(entry, requestParametersMap, baseUrl, requestUrl);
            }
            return entry;
        } else {
            throw new FeedBuildingException("No resource was found for the requested item");
        }
    }

    /**
     * Check the incoming parameters if JSON should used, if not determine XML type to be used based on request output
     *
     * @param entry
     */
    private void setEntryContentType(ODataEntry entry) {
        // Any $format other than exactly "json", including "JSON", or no $format at all, gives
        // application/xml content.
        if (!requestParametersMap.containsKey("$format") || !requestParametersMap.get("$format").equals("json")) {
            entry.getContent().setType("application/xml");
        }
    }
    /**
     * Check if this resolver is a chained resolver (so depends on a previous request being resolved to do its work)
     * @return
     */
    public boolean isChainedResolver() {
        return oDataInputElement.getChainedElement() != null;
    }

    /**
     * Get the resolved previous part of the request and return its value
     * @return
     */
    private ODataBase getPreviousResolved() {
        ODataInputElement previousElement = oDataInputElement.getChainedElement();
        // A property can only end a path, so a chain that continues after a property is rejected.
        if (previousElement != null && previousElement.getType() != ODataInputElementType.ODATA_PROPERTY) {
            return previousElement.getResolver().resolve(this.requestParametersMap, baseUrl, requestUrl);
        } else if (previousElement != null && previousElement.getType() == ODataInputElementType.ODATA_PROPERTY) {
            return new ODataErrorResponse("",
                    "Previous path element is a property, properties can only be in the select part");
        } else {
            return new ODataErrorResponse("",
                    "Unexpected error, could not retrieve resolver for previous entry");
        }
    }
    /**
     * Recursively find the publication ID among chained resolvers
     * @return
     */
    public int getPublicationId() {
        // The value is cached once it is found. While the chain still yields -1, the lookup is
        // repeated on every call, and a resolver with no chain returns -1.
        if (publicationId == -1) {
            if (isChainedResolver()) {
                publicationId = oDataInputElement.getChainedElement().getResolver().getPublicationId();
            }
        }
        return publicationId;
    }


    /**
     * Parse the identifier based on string contents (parse to integer)
     *
     * @param itemIdentifier
     * @return
     * @throws FeedBuildingException If parsing to integer fails this exception will be thrown
     */
    protected static int parseIdentifier(String itemIdentifier) throws FeedBuildingException {
        try {
            // Empty strings, whitespace and values outside the int range (for example
            // "2147483648") fail here.
            return Integer.parseInt(itemIdentifier);
        } catch (NumberFormatException e) {
            throw new FeedBuildingException("Invalid identifier, could not be parsed to integer");
        }
    }


    /**
     * Get the paramterized incoming request as a map
     *
     * @return
     */
    public Map<String, String> getRequestParametersMap() {
        return requestParametersMap;
    }

    /**
     * Set by incoming requests to be able to be configured for each single request signature
     *
     * @param requestParametersMap
     */
    public void setRequestParametersMap(Map<String, String> requestParametersMap) {
        this.requestParametersMap = requestParametersMap;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Not all possible relations can be translated into ODATA, for example some relations need two or more sub
     * relations (template/page/images ⇒ image belongs to components inside page). In this cases an error is returned
     * indicating the situation
     *
     * @param relatedEntry
     * @return
     */
    protected static ODataErrorResponse generateRelationError(ODataEntry relatedEntry) {
        // The related entry's type must be set, or the name lookup fails.
        return new ODataErrorResponse("", "The entity relation with: " + relatedEntry.getEntryType().getName()
                + " is not supported");
    }

}
