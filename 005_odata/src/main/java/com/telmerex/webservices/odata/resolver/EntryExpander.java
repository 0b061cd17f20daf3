/*
 * Expands navigation links of an OData entry inline, driven by the $expand request parameter.
 * expandEntry splits that parameter into first-level link titles, each mapped to the rest of its
 * path. For each title, expandLink finds the matching non-edit link on the entry and renders that
 * link's href through ODataFeedRenderer as Atom XML, passing the remaining path as the nested
 * $expand. It then attaches the result to the link as an inline feed or entry. A missing link, or
 * an error whose message lacks "No resource", aborts with FeedBuildingException.
 */
package com.telmerex.webservices.odata.resolver;

import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.input.handler.ODataFeedRenderer;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.input.jpql.JPQLExecutionException;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;
import com.telmerex.webservices.odata.model.ODataInlineFeed;
import com.telmerex.webservices.odata.model.ODataLink;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntryExpander
{
    private static final Logger LOG = LoggerFactory.getLogger(EntryExpander.class);

    private static final Pattern COMMA_SPLITTER = Pattern.compile(",");

    /**
     * Returns without change when $expand is absent or empty. Titles are expanded in HashMap
     * iteration order, so their order is unspecified, and the first failure stops the remaining
     * ones.
     */
    protected static void expandEntry(ODataEntry entry, Map<String,String> requestParametersMap, String baseUrl, String requestUrl) throws FeedBuildingException,
            JPQLExecutionException
    {
        if (requestParametersMap.containsKey("$expand"))
        {
            String expandParam = requestParametersMap.get("$expand");
            if (StringUtils.isNotEmpty(expandParam))
            {
                LOG.debug("Found expand parameters: " + expandParam + " applying on entry: " + entry.getEntryType());
                Map<String, String> expandLinks = getExpandLinks(expandParam);
                for (String expandLink : expandLinks.keySet())
                {
                    String remainingExpandPath = expandLinks.get(expandLink);
                    expandLink(expandLink, entry, remainingExpandPath, baseUrl, requestUrl);

                }
            }
        }
    }

    /**
     * Splits on the first slash only, so "A/B/C" maps A to "B/C". Repeated titles merge their
     * remainders: "A/B,A/C,D" gives A to "B,C" and D to "".
     */
    private static Map<String, String> getExpandLinks(String fullExpandPath)
    {
        Map<String, String> expandPathElements = new HashMap<String, String>();
        for (String partialExpandPath : COMMA_SPLITTER.split(fullExpandPath))
        {
            String remainingExpandPath = "";
            String expandLink;
            if (partialExpandPath.contains("/"))
            {
                expandLink = partialExpandPath.substring(0,partialExpandPath.indexOf("/"));
                remainingExpandPath = partialExpandPath.substring(partialExpandPath.indexOf("/")+1);
            }
            else
            {
                expandLink = partialExpandPath;
            }
            // This can happen for expand cases like $expand=Parent/Child,Parent/Parent
            if (expandPathElements.containsKey(expandLink))
            {
                String previousExpand = expandPathElements.get(expandLink);
                if (StringUtils.isNotEmpty(previousExpand) && StringUtils.isNotEmpty(remainingExpandPath))
                {
                    remainingExpandPath = previousExpand + "," + remainingExpandPath;
                }
                else if (StringUtils.isNotEmpty(previousExpand))
                {
                    remainingExpandPath = previousExpand;
                }
            }
            expandPathElements.put(expandLink,remainingExpandPath);
        }
        return expandPathElements;
    }

    /**
     * Throws when the entry has no matching link; otherwise it fills the link's inline content, or
     * leaves it empty for a not-found resource.
     */
    private static void expandLink(String expandLink, ODataEntry entry, String expandNextLevel, String baseUrl, String requestUrl) throws FeedBuildingException
    {
        LOG.debug("Expanding link: " + expandLink + " for entry: " + entry.getEntryType());
        LOG.debug("Inline feed/entry needs to expand following: " + expandNextLevel);
        ODataLink foundLink = getLink(expandLink, entry);
        if (foundLink != null)
        {
            Map<String, String> subParams = new HashMap<String, String>();
            // Even an empty remainder is passed as $expand; expandEntry treats an empty value as
            // nothing further to expand.
            subParams.put("$expand", expandNextLevel);
            LOG.debug("Found link with href: " + foundLink.getHref());
            // The nested render is always requested as Atom XML, whatever the outer request's
            // format. The same baseUrl and requestUrl are reused.
            ODataBase odataBase = (ODataBase) ODataFeedRenderer.renderODataFeed(foundLink.getHref(), subParams, baseUrl, requestUrl, ODataMediaType.APPLICATION_ATOM_XML);
            ODataInlineFeed inlineFeed = new ODataInlineFeed();
            switch (odataBase.getBaseType())
            {
                case FEED:
                    ODataFeed feed = (ODataFeed) odataBase;
                    // The inline feed's id is made absolute by prefixing baseUrl to the link's
                    // relative href.
                    feed.setId(baseUrl + foundLink.getHref());
                    inlineFeed.setFeed(feed);
                    foundLink.setLinkedFeed(inlineFeed);
                    break;
                case ENTRY:
                    inlineFeed.setEntry((ODataEntry) odataBase);
                    foundLink.setLinkedFeed(inlineFeed);
                    break;
                case ERROR:
                    String message = ((ODataErrorResponse)odataBase).getMessage();
                    // Only errors whose message contains "No resource" are tolerated. In that case
                    // the link keeps no inline content and the expansion continues with the next
                    // title.
                    if (!message.contains("No resource"))
                    {
                        throw new FeedBuildingException("Expand failed, expanded resource error: "+((ODataErrorResponse)odataBase).getMessage());
                    }
                    else
                    {
                        LOG.debug("Resource was not found in expanded link: " + foundLink.getHref());
                    }
                    break;
                default:
                    throw new FeedBuildingException("Inline feed could not be resolved");
            }
        }
        else
        {
            LOG.debug("Requested expand link: " + expandLink + " is not possible, because relation does not exist");
            throw new FeedBuildingException("Unable to expand link '"+expandLink+"', does not exist on target resource");
        }
    }


    /**
     * Matches by exact title and skips links whose rel is "edit". This keeps the entry's own edit
     * link from being chosen when it shares the title. Returns the first match in the entry's link
     * order, or null.
     */
    private static ODataLink getLink(String linkTitle, ODataEntry entry)
    {
        for (ODataLink link : entry.getLinks())
        {
            if (link.getTitle().equals(linkTitle) && (!link.getRel().equals("edit")))
            {
                return link;
            }
        }
        return null;
    }

}
