package com.telmerex.webservices.odata.resolver;

import com.telmerex.storage.StructureGroup;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.builders.StructureGroupEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
import com.telmerex.webservices.odata.input.resolver.ResolverBase;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;
import com.telmerex.webservices.odata.model.wrappers.StructureGroupPropertyWrapper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolver for StructureGroup entries.
 */
public class StructureGroupsResolver extends ResolverBase {
    private static final Logger LOG = LoggerFactory.getLogger(StructureGroupsResolver.class);

    private static final String PARSE_ERROR = "Unable to parse identifier, use StructureGroups(Id=integer,PublicationId=integer)";

    public StructureGroupsResolver(final ODataInputElement inputElement) {
        super(inputElement, new StructureGroupEntryBuilder());
    }

    @Override
    protected ODataBase resolveEntry() throws JPQLExecutionException {
        String idIdentifier = oDataInputElement.getIdentifier("Id");
        String pubIdentifier = oDataInputElement.getIdentifier("PublicationId");
        // Both Id and PublicationId must be present and non-empty. If either is missing, no lookup
        // is attempted and the parse error at the end is returned.
        if (StringUtils.isNotEmpty(new String[]{idIdentifier, pubIdentifier})) {
            try {
                // Non-numeric values, or values outside the int range, throw
                // NumberFormatException. Either failure is handled below the same way as a missing
                // identifier.
                int structureGroupId = Integer.parseInt(idIdentifier);
                int publicationId = Integer.parseInt(pubIdentifier);
                StructureGroup sg = getStructureGroup(publicationId, structureGroupId);
                // A single entry is built with namespaces included
                return buildEntry(sg, true);
            } catch (final NumberFormatException e) {
                // Logs only and does not return. Control falls through to the PARSE_ERROR response
                // after the if block.
                LOG.debug(PARSE_ERROR, e);
            } catch (FeedBuildingException e) {
                // A build failure becomes an error response here. A JPQLExecutionException from
                // the lookup is not caught and propagates to the caller.
                return new ODataErrorResponse("", "Unable to build StructureGroup entry: " + e.getMessage());
            }
        }
        return new ODataErrorResponse("", PARSE_ERROR);
    }

    @Override
    protected ODataBase resolveCollection() throws FeedBuildingException, JPQLExecutionException {
        List<StructureGroup> sgList = getStructureGroups(getRequestParametersMap());
        return (buildStructureGroupEntries(sgList, getRequestUrl()));
    }

    @Override
    protected ODataBase resolveRelation(final ODataEntry previouslyResolvedEntry) throws FeedBuildingException, JPQLExecutionException {
        // Navigating from a Publication: a collection request lists that publication's groups,
        // while a keyed request is resolved from this element's own identifiers.
        if (previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.PUBLICATIONS) {
            if (oDataInputElement.isCollection()) {
                return buildStructureGroupEntries(getStructureGroups(getPublicationId(), getRequestParametersMap()), getRequestUrl());
            } else {
                return resolveEntry();
            }
        } else if (previouslyResolvedEntry.getEntryType() == DefaultDataTypeBundle.STRUCTUREGROUPS){
            // Assumes STRUCTUREGROUPS entries carry a StructureGroupPropertyWrapper; any other
            // wrapper type fails this cast.
            StructureGroupPropertyWrapper sgWrapper = (StructureGroupPropertyWrapper) previouslyResolvedEntry.getPropertyWrapper();
            int publicationId = parseIdentifier(sgWrapper.getPublicationId().getValue());
            int left          = parseIdentifier(sgWrapper.getLeft().getValue());
            int right         = parseIdentifier(sgWrapper.getRight().getValue());
            int depth         = parseIdentifier(sgWrapper.getDepth().getValue());
            // Children come from the nested-set bounds of the already resolved parent, not from
            // URL identifiers.
            List<StructureGroup> sgList = getChildStructureGroups(publicationId, left, right, depth, getRequestParametersMap());
            return buildStructureGroupEntries(sgList, getRequestUrl());
        } else {
            return generateRelationError(previouslyResolvedEntry);
        }
    }

    /**
     * Build Structure Group Entries
     * @param sgList StructureGroups to build into the feed
     * @param requestURL uri representing the request
     * @return ODataFeed filled with Structure Group entries.
     * @throws FeedBuildingException
     */
    private ODataFeed buildStructureGroupEntries(final List<StructureGroup> sgList, final String requestURL) throws FeedBuildingException, JPQLExecutionException {
        // The feed's updated time is the moment the feed is built, not when any group changed.
        ODataFeed result = new ODataFeed(ODataFeed.STRUCUTRE_GROUPS_TITLE, requestURL, getBaseUrl());
        result.setUpdated(new Date());
        // An empty list yields a feed with no entries rather than an error.
        for (StructureGroup sg : sgList) {
            // Entries inside a feed are built without namespaces
            ODataEntry entry = buildEntry(sg, false);
            result.addEntry(entry);
        }
        return result;
    }

    /**
     * Get StructureGroup data by publication ID and StructureGroup ID
     * @param publicationId id of the Publication the StructureGroup belongs to
     * @param sgId the ID of the StructureGroup to get
     * @return the StructureGroup found
     */
    protected static StructureGroup getStructureGroup(int publicationId, int sgId) throws JPQLExecutionException {
        LOG.debug("getStructureGroups({}, {}, {})", publicationId, sgId);
        JPQLExecutor executor = JPQLExecutor.getExecutor(StructureGroup.class);
        executor.addParam("publicationId", publicationId);
        executor.addParam("id", sgId);
        return (StructureGroup) executor.execute();
    }

    /**
     * Get all Structure Groups.
     * @param requestParams URI parameters for filtering, limiting and pagination
     * @return a list of StructureGroups
     */
    private static List<StructureGroup> getStructureGroups(Map<String, String> requestParams) throws JPQLExecutionException {
        LOG.debug("getStructureGroups()");
        JPQLExecutor executor = JPQLExecutor.getExecutor(StructureGroup.class);
        // No key parameters are set, so every structure group is a candidate, limited only by the
        // request's filtering and paging parameters.
        return executor.executeList(requestParams);
    }

    /**
     * Get All Structure Groups belonging to publicationId
     * @param requestParams URI parameters for filtering, limiting and pagination
     * @param publicationId id of the Publication the StructureGroups belong to
     * @return a list of StructureGroups
     */
    private static List<StructureGroup> getStructureGroups(int publicationId, Map<String, String> requestParams) throws JPQLExecutionException {
        LOG.debug("getStructureGroups({})", publicationId);
        JPQLExecutor executor = JPQLExecutor.getExecutor(StructureGroup.class);
        // Restricts the list to one publication; the request parameters still apply on top of this
        // filter.
        executor.addParam("publicationId", publicationId);
        return executor.executeList(requestParams);
    }

    /**
     * Get the direct child StructureGroups of a StructureGroup given by its left, right and depth
     * @param requestParams URI parameters for filtering, limiting and pagination
     * @param publicationId publication the given StructureGroup belongs to
     * @param left StructureGroup's left
     * @param right StructureGroup's right
     * @param depth StructureGroup's depth
     * @return list of child StructureGroups of parent StructureGroup
     */
    private static List<StructureGroup> getChildStructureGroups(int publicationId, int left, int right, int depth, Map<String, String> requestParams) throws JPQLExecutionException {
        // Nested-set lookup of direct children only. For a parent with left=2, right=9 and
        // depth=1, this matches rows with left > 2, right < 9 and depth == 2. The strict bounds
        // exclude the parent itself, and the depth filter excludes grandchildren.
        LOG.debug("getChildStructureGroups({}, {}, {}, {}, {})", publicationId, left, right, depth);
        JPQLExecutor executor = JPQLExecutor.getExecutor(StructureGroup.class);
        executor.addParam("publicationId", publicationId);
        executor.addCondition("left", JPQLExecutor.OPERATOR.GREATER, left);
        executor.addCondition("right", JPQLExecutor.OPERATOR.LESS, right);
        executor.addCondition("depth", JPQLExecutor.OPERATOR.EQUAL, (depth + 1));
        return executor.executeList(requestParams);
    }
}
