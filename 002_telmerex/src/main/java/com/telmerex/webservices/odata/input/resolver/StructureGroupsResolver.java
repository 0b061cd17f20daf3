/*
 * Answers OData requests for structure groups in four ways: a single group addressed by Id and
 * PublicationId, the full collection, the groups of a publication, or the direct children of
 * another structure group. Each path queries StructureGroup records through a JPQLExecutor,
 * passing the request parameter map along to list queries. The results become an entry or an
 * ODataFeed through the StructureGroupEntryBuilder given to the base class. Standalone entries are
 * built with the flag true and feed members with it false. In resolveEntry, parse and building
 * failures come back as ODataErrorResponse objects, while JPQLExecutionException is left to the
 * caller.
 */
package com.telmerex.webservices.odata.input.resolver;

import com.telmerex.storage.StructureGroup;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.builders.StructureGroupEntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutor;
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

public class StructureGroupsResolver extends ResolverBase
{
    private static final Logger LOG = LoggerFactory.getLogger(StructureGroupsResolver.class);

    /**
     * Returned as the error message when Id or PublicationId fails the emptiness check or is not
     * an integer, and also logged at debug level for the parse failure.
     */
    private static final String PARSE_ERROR = "Unable to parse identifier, use StructureGroups(Id=integer,PublicationId=integer)";

    public StructureGroupsResolver(ODataInputElement oDataInputElement)
    {
        super(oDataInputElement, new StructureGroupEntryBuilder());
    }

    @Override
    protected ODataBase resolveEntry() throws JPQLExecutionException
    {
        int structureGroupId, publicationId;

        // Both identifiers come from the current URL segment, so
        // StructureGroups(Id=5,PublicationId=3) yields the strings "5" and "3".
        String structureGroupIdValue = oDataInputElement.getIdentifier("Id");
        String publicationIdValue = oDataInputElement.getIdentifier("PublicationId");

        if (StringUtils.isNotEmpty(structureGroupIdValue, publicationIdValue))
        {
            try
            {
                // A value such as "abc" throws NumberFormatException here; it is only logged at
                // debug level, and control then falls through to the PARSE_ERROR response below.
                structureGroupId = Integer.parseInt(structureGroupIdValue);
                publicationId = Integer.parseInt(publicationIdValue);

                StructureGroup structureGroup = getStructureGroup(publicationId, structureGroupId);

                // The flag is true for a standalone entry, while feed members built in
                // buildStructureGroupEntries pass false.
                return buildEntry(structureGroup, true);
            }
            catch (NumberFormatException e1)
            {
                LOG.debug(PARSE_ERROR, e1);
            }
            catch (FeedBuildingException e)
            {
                // Building failures become an error response, but JPQLExecutionException from the
                // query is not caught and propagates to the caller.
                return new ODataErrorResponse("", "Unable to build StructureGroup entry: " + e.getMessage());
            }
        }

        return new ODataErrorResponse("", PARSE_ERROR);
    }

    @Override
    protected ODataBase resolveCollection() throws FeedBuildingException, JPQLExecutionException
    {
        // The query is not filtered beyond what the request parameter map contributes.
        List<StructureGroup> structureGroups = getStructureGroups(getRequestParametersMap());

        return buildStructureGroupEntries(structureGroups, getRequestUrl());
    }

    @Override
    protected ODataBase resolveRelation(ODataEntry relatedEntry) throws FeedBuildingException, JPQLExecutionException
    {
        if (relatedEntry.getEntryType() == ODataInputElementType.PUBLICATIONS)
        {
            // /Publications(PublicationId=<publicationId>)/StructureGroups
            // /Publications(PublicationId=<publicationId>)/StructureGroups(Id=<folderId>,PublicationId=<publicationId>)
            if (oDataInputElement.isCollection())
            {
                // The collection is limited to the publication id returned by getPublicationId(),
                // and the request parameters are passed along.
                return buildStructureGroupEntries(getStructureGroups(getPublicationId(), getRequestParametersMap()), getRequestUrl());
            }
            else
            {
                // A keyed segment ignores the related publication entry and resolves from its own
                // Id and PublicationId identifiers.
                return resolveEntry();
            }
        }
        else if (relatedEntry.getEntryType() == ODataInputElementType.STRUCTUREGROUPS)
        {
            // /StructureGroups(Id=<folderId>,PublicationId=<publicationId>)/StructureGroups
            StructureGroupPropertyWrapper properties = (StructureGroupPropertyWrapper) relatedEntry.getPropertyWrapper();
            // The parent's publication, left, right and depth values are taken from the related
            // entry's properties, not from the URL. This branch does not check isCollection, so it
            // returns a feed either way.
            int publicationId = parseIdentifier(properties.getPublicationId().getValue());
            int left = parseIdentifier(properties.getLeft().getValue());
            int right = parseIdentifier(properties.getRight().getValue());
            int depth = parseIdentifier(properties.getDepth().getValue());

            return buildStructureGroupEntries(getChildStructureGroups(publicationId, left, right, depth, getRequestParametersMap()), getRequestUrl());
        }
        else
        {
            return generateRelationError(relatedEntry);
        }
    }

    /**
     * Creates the feed from the request URL and base URL and stamps it with the current time; an
     * empty list yields a feed with no entries.
     */
    private ODataFeed buildStructureGroupEntries(List<StructureGroup> structureGroups, String requestURL) throws FeedBuildingException, JPQLExecutionException
    {
        ODataFeed feed = new ODataFeed(ODataFeed.STRUCUTRE_GROUPS_TITLE, requestURL, getBaseUrl());
        feed.setUpdated(new Date());

        for (StructureGroup structureGroup : structureGroups)
        {
            feed.addEntry(buildEntry(structureGroup, false));
        }

        return feed;
    }

    /**
     * Single-record lookup keyed by publicationId and id, with the executor's result cast to
     * StructureGroup. It is protected static, so it can be called without a resolver instance from
     * subclasses or the same package.
     */
    protected static StructureGroup getStructureGroup(int publicationId, int sgId) throws JPQLExecutionException
    {
        LOG.debug("getStructureGroups({}, {}, {})", publicationId, sgId);

        JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(StructureGroup.class);

        jpqlExecutor.addParam("publicationId", publicationId);
        jpqlExecutor.addParam("id", sgId);

        return (StructureGroup) jpqlExecutor.execute();
    }

    private static List<StructureGroup> getStructureGroups(Map<String, String> requestParams) throws JPQLExecutionException
    {
        LOG.debug("getStructureGroups()");

        return JPQLExecutor.getExecutor(StructureGroup.class).executeList(requestParams);
    }

    private static List<StructureGroup> getStructureGroups(int publicationId, Map<String, String> requestParams) throws JPQLExecutionException
    {
        LOG.debug("getStructureGroups({})", publicationId);

        JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(StructureGroup.class);

        jpqlExecutor.addParam("publicationId", publicationId);

        return jpqlExecutor.executeList(requestParams);
    }

    private static List<StructureGroup> getChildStructureGroups(int publicationId, int left, int right, int depth, Map<String, String> requestParams)
            throws JPQLExecutionException
    {
        LOG.debug("getChildStructureGroups({}, {}, {}, {}, {})", publicationId, left, right, depth);

        JPQLExecutor jpqlExecutor = JPQLExecutor.getExecutor(StructureGroup.class);

        // direct children: within the parent's left/right bounds and exactly one level deeper
        jpqlExecutor.addParam("publicationId", publicationId);
        // Worked example: a parent with left=2, right=9 and depth=1 matches groups with left above
        // 2, right below 9 and depth 2, which excludes grandchildren at depth 3.
        jpqlExecutor.addCondition("left", JPQLExecutor.OPERATOR.GREATER, left);
        jpqlExecutor.addCondition("right", JPQLExecutor.OPERATOR.LESS, right);
        jpqlExecutor.addCondition("depth", JPQLExecutor.OPERATOR.EQUAL, depth + 1);

        return jpqlExecutor.executeList(requestParams);
    }
}
