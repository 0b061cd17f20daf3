package com.telmerex.webservices.odata.input.resolver;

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

/**
 * Expands the $expand links of a selected entry. Each named link's href is rendered as a
 * sub-request, and the result is attached to that link as inline content.
 */
public class EntryExpander {
	private static final Logger LOG = LoggerFactory
			.getLogger(EntryExpander.class);
	private static final Pattern COMMA_SPLITTER = Pattern.compile(",");

	/**
	 * For selected entries, check the incoming request parameters for expand
	 * parameters, if found perform the actual expansion
	 * 
	 * @param entry
	 * @param requestParametersMap
	 * @param baseUrl
	 * @param requestUrl
	 * @throws FeedBuildingException
	 * @throws JPQLExecutionException
	 */
	protected static void expandEntry(ODataEntry entry,
			Map<String, String> requestParametersMap, String baseUrl,
			String requestUrl) throws FeedBuildingException,
			JPQLExecutionException {
		if (requestParametersMap.containsKey("$expand")) {
			String expandParam = requestParametersMap.get("$expand");
			if (StringUtils.isNotEmpty(expandParam)) {
				LOG.debug("Found expand parameters: " + expandParam
						+ " applying on entry: " + entry.getEntryType());
				// Paths are grouped by their first segment, so each link is rendered only once.
				// The rest of the path becomes the $expand of the sub-request.
				Map<String, String> expandLinks = getExpandLinks(expandParam);

				// HashMap keys have no fixed order, so the links are not expanded in the order
				// they were requested.
				for (String expandLink : expandLinks.keySet()) {
					String remainingExpandPath = expandLinks.get(expandLink);
					expandLink(expandLink, entry, remainingExpandPath, baseUrl,
							requestUrl);
				}
			}
		}
	}
	/**
	 * Expand a single link of a entry
	 * @param expandLink
	 * @param entry
	 * @param expandNextLevel
	 * @param baseUrl
	 * @param requestUrl
	 * @throws FeedBuildingException
	 */
	private static void expandLink(String expandLink, ODataEntry entry,
			String expandNextLevel, String baseUrl, String requestUrl) throws FeedBuildingException {		
		LOG.debug("Expanding link: " + expandLink + " for entry: "
				+ entry.getEntryType());
		LOG.debug("Inline feed/entry needs to expand following: "
				+ expandNextLevel);

		ODataLink foundLink = getLink(expandLink, entry);
		if (foundLink != null) {
			// Only $expand is passed to the sub-request. Other request parameters are not
			// forwarded, and the sub-result is always rendered as Atom XML.
			Map<String, String> subParams = new HashMap<>();
			subParams.put("$expand", expandNextLevel);
			LOG.debug("Found link with href: " + foundLink.getHref());
			ODataBase odataBase = (ODataBase) ODataFeedRenderer.renderODataFeed(
					foundLink.getHref(), subParams, baseUrl, requestUrl,
					ODataMediaType.APPLICATION_ATOM_XML);
			ODataInlineFeed inlineFeed = new ODataInlineFeed();
			switch (odataBase.getBaseType()) {
			case FEED:
				ODataFeed feed = (ODataFeed) odataBase;
				// The href is relative, so the base URL is prefixed to give the inline feed an
				// absolute id.
				feed.setId(baseUrl + foundLink.getHref());
				inlineFeed.setFeed(feed);
				foundLink.setLinkedFeed(inlineFeed);
				break;
			case ENTRY:
				inlineFeed.setEntry((ODataEntry) odataBase);
				foundLink.setLinkedFeed(inlineFeed);
				break;
			case ERROR:
				String message = ((ODataErrorResponse) odataBase).getMessage();
				// Check if there was a resource not found error, than the
				// expand can be skipped due to missing resource
				if (message.contains("No resource")) {
					LOG.debug("Resource was not found in expanded link: "
							+ foundLink.getHref());
				} else {
					// Any error other than a missing resource fails the whole entry. Because the
					// link is not expanded, no inline content is set on it.
					throw new FeedBuildingException(
							"Expand failed, expanded resource error: "
									+ ((ODataErrorResponse) odataBase)
											.getMessage());
				}
				break;
			default:
				throw new FeedBuildingException(
						"Inline feed could not be resolved");
			}

		} else {
			LOG.debug("Requested expand link: " + expandLink
					+ " is not possible, because relation does not exist");
			// A link name the entry does not have is an error, not a skip.
			throw new FeedBuildingException("Unable to expand link '"
					+ expandLink + "', does not exist on target resource");
		}
	}

	/**
	 * Get the requested link from the entry (if exists)
	 * @param linkTitle
	 * @param entry
	 * @return
	 */
	private static ODataLink getLink(String linkTitle, ODataEntry entry) {
		for (ODataLink link : entry.getLinks()) {
			// The first link whose title matches is used, except links with rel "edit", which may
			// carry the same title.
			if (link.getTitle().equals(linkTitle)
					&& !link.getRel().equals("edit")) {
				return link;
			}
		}
		return null;
	}

	/**
	 * Get a map with split by levels of the $expand path, mapping each first
	 * level link to the remaining expand path(s) below it
	 * 
	 * @param fullExpandPath
	 * @return
	 */
	private static Map<String, String> getExpandLinks(String fullExpandPath) {
		// Example: "Components,Components/Pages,Schema" gives {Components: "Pages", Schema: ""}.
		// "A/B,A/C" gives {A: "B,C"}.
		Map<String, String> expandPathElements = new HashMap<>();
		for (String partialExpandPath : COMMA_SPLITTER.split(fullExpandPath)) {
			String expandLink;
			String remainingExpandPath = "";
			// Only the first slash splits, so "A/B/C" gives "A" with remaining path "B/C".
			if (partialExpandPath.contains("/")) {
				expandLink = partialExpandPath.substring(0,
						partialExpandPath.indexOf("/"));
				remainingExpandPath = partialExpandPath
						.substring(partialExpandPath.indexOf("/") + 1);

			} else {
				expandLink = partialExpandPath;
			}
			// Append paths for example Components,Components/Relation
			if (expandPathElements.containsKey(expandLink)) {
				String previousExpand = expandPathElements.get(expandLink);
				// A bare link listed with a deeper path for the same name keeps the deeper path,
				// in either order.
				if (remainingExpandPath.isEmpty()) {
					remainingExpandPath = previousExpand;
				} else if (!previousExpand.isEmpty()) {
					remainingExpandPath = previousExpand + ","
							+ remainingExpandPath;
				}
			}

			expandPathElements.put(expandLink, remainingExpandPath);
		}
		return expandPathElements;
	}
}
