package com.telmerex.webservices.odata.builders;

import com.telmerex.storage.BaseEntity;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataInlineFeed;
import com.telmerex.webservices.odata.model.ODataLink;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The Class EntryBuilder.
 */
public abstract class EntryBuilder {

    /** The schema base location. */
    protected final String schemaBaseLocation = "http://schemas.microsoft.com/ado/2007/08/dataservices/related";

    /** The base url of the resource. */
    private String baseURL = "";

    /** The entry. */
    protected ODataEntry entry;

    /** The linked entities. */
    protected List<BaseEntity> linkedEntities;

    /** The request parameters map. */
    private Map<String, String> requestParametersMap = new HashMap<String, String>();

    /**
     * Adds the entity.
     *
     * @param baseEntity
     *            the base entity
     * @throws FeedBuildingException
     *             the feed building exception
     */
    public abstract void addEntity(final BaseEntity baseEntity) throws FeedBuildingException;

    /**
     * Builds the links.
     */
    protected abstract void buildLinks();

    /**
     * Builds the content.
     *
     * @throws FeedBuildingException
     *             the feed building exception
     */
    protected abstract void buildContent() throws FeedBuildingException;

    /**
     * Builds the meta info.
     */
    protected abstract void buildMetaInfo();

    /**
     * Constructor.
     */
    protected EntryBuilder() {
        super();
        // Linked entities start empty; addLinkedEntity and addLinkedEntities collect them for the
        // next entry.
        linkedEntities = new LinkedList<BaseEntity>();
    }

    /**
     * Constructor.
     *
     * @param baseURL
     *            the base url
     */
    protected EntryBuilder(final String baseURL) {
        this();
        this.baseURL = baseURL;
    }

    /**
     * Construct entry.
     *
     * @return the oData entry
     * @throws FeedBuildingException
     *             the feed building exception
     */
    public final ODataEntry constructEntry() throws FeedBuildingException {
        // Each call makes a fresh entry, so one builder can be reused for several entities by
        // calling addEntity between builds. Meta info is built first because builders may set
        // state there that buildLinks reads, such as the variant id.
        entry = new ODataEntry();
        buildMetaInfo();
        buildContent();
        buildLinks();
        // Linked entities are cleared after every build, so they apply to one entry only.
        linkedEntities = new LinkedList<BaseEntity>();
        return entry;
    }

    /**
     * Construct entry.
     *
     * @param requiresNameSpaces
     *            include atom and base namespaces in the odata entry
     * @return the oData entry
     * @throws FeedBuildingException
     *             the feed building exception
     */
    public final ODataEntry constructEntry(final boolean requiresNameSpaces) throws FeedBuildingException {
        // The namespace and xml:base are set only when requested, on top of the entry just built.
        // xml:base is the base URL, which is empty if it was never set.
        constructEntry();
        if (requiresNameSpaces) {
            entry.setNamespace("http://www.w3.org/2005/Atom");
            entry.setXmlBase(getBaseURL());
        }
        return entry;
    }

    /**
     * Construct link.
     *
     * @param title
     *            the title
     * @param type
     *            the type
     * @param href
     *            the href
     * @param rel
     *            the rel
     * @param inlineFeed
     *            the inline feed
     * @return the oData link
     */
    protected final ODataLink constructLink(final String title, final String type, final String href, final String rel, final ODataInlineFeed inlineFeed) {
        // Type and inline feed may be null, as they are for the self links with rel edit.
        final ODataLink oLink = new ODataLink();
        oLink.setType(type);
        oLink.setLinkedFeed(inlineFeed);
        oLink.setHref(href);
        oLink.setRel(rel);
        oLink.setTitle(title);
        return oLink;
    }

    /**
     * Adds the linked entity.
     *
     * @param linkedEntity
     *            the linked entity
     */
    public final void addLinkedEntity(final BaseEntity linkedEntity) {
        linkedEntities.add(linkedEntity);
    }

    /**
     * Adds the linked entities.
     *
     * @param linkedEntities
     *            the linked entities
     */
    public final void addLinkedEntities(final List<BaseEntity> linkedEntities) {
        // Appends to the current list rather than replacing it; a null list throws
        // NullPointerException.
        this.linkedEntities.addAll(linkedEntities);
    }

    /**
     * Gets the base url.
     *
     * @return the base url
     */
    protected String getBaseURL() {
        return baseURL;
    }

    /**
     * Sets the base url.
     *
     * @param baseUrl
     *            the new base url
     */
    public void setBaseURL(final String baseUrl) {
        this.baseURL = baseUrl;
    }

    /**
     * Sets the request parameters map.
     *
     * @param requestParametersMap
     *            the request parameters map
     */
    public void setRequestParametersMap(final Map<String, String> requestParametersMap) {
        // Replaces the map rather than merging into it. The default is an empty map, which
        // subclasses pass on as request parameters.
        this.requestParametersMap = requestParametersMap;
    }

    /**
     * Gets the request parameters map.
     *
     * @return the request parameters map
     */
    protected Map<String, String> getRequestParametersMap() {
        return requestParametersMap;
    }
}
