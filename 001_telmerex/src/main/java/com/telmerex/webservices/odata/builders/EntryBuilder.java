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
 * 
 * The abstract class holding the required methods to build an ODataEntry.
 * 
 *
 */
public abstract class EntryBuilder {

	/**
	 * Starts empty. setRequestParametersMap replaces the reference, so subclasses see whatever
	 * map, even null, was passed last.
	 */
	private Map<String, String> requestParametersMap = new HashMap<String, String>();
	protected static final String schemaBaseLocation = "http://schemas.microsoft.com/ado/2007/08/dataservices/related";
	protected List<BaseEntity> linkedEntities;
	protected ODataEntry entry;
	/**
	 * Empty rather than null, so constructEntry(true) sets an empty xml:base when no URL was
	 * given.
	 */
	private String baseURL = "";

	/**
	 * Protected default constructor.
	 */
	protected EntryBuilder() {

		linkedEntities = new LinkedList<BaseEntity>();		
	}
	
	/**
	 * Constructor setting the base URL.
	 * 
	 */
	protected EntryBuilder(String baseURL){

		// Must run first so that linkedEntities exists before any entity is added.
		this();
		this.baseURL = baseURL;
	}

	/**
	 * Constructs a single object for addition to the feed.
	 * 
	 * @param storageEntity
	 *            to convert into a OData compatible entity.
	 * @throws FeedBuildingException when a general data build exception occurs.
	 */
	public abstract void addEntity(final BaseEntity storageEntity)
			throws FeedBuildingException;

	/**
	 * This method constructs the links for the data. The data in the linked
	 * entities list is used to extract the required entities for the link.
	 */
	protected abstract void buildLinks();

	/**
	 * 	This method constructs the content for the data. This does only the required content i.e. everything in a Properties tag goes 
	 * 	into the link. This requires the data on which the data to be built.
	 * @throws FeedBuildingException If an exception in building occurs.
	 */
	protected abstract void buildContent() throws FeedBuildingException;

	/**
	 * This builds the id, title, summary etc. Does not build the content or the links.
	 */
	protected abstract void buildMetaInfo();

	/**
	 * Constructs an actual entry object to send for serialization/json conversion. Contains all the data.
	 * 
	 * @throws FeedBuildingException If building the entry fails.
	 */
	public final ODataEntry constructEntry() throws FeedBuildingException {

		// A fresh entry on every call, filled in fixed order: meta info, content, then links.
		// Linked entities must be added before this call because buildLinks reads them.
		entry = new ODataEntry();
		buildMetaInfo();
		buildContent();
		buildLinks();
		// Cleared only after a successful build, so links do not carry over into the next entry.
		// If a build step throws, the added entities remain for the next call.
		linkedEntities = new LinkedList<BaseEntity>();
		return entry;
	}

	/**
	 * Constructs the entry and, if requested, adds the Atom namespace and the base URL to it.
	 * 
	 * @param requiresNameSpaces true if a namespace is needed, false if not.
	 * @return The constructed entry.
	 * @throws FeedBuildingException If building the entry fails.
	 */
	public final ODataEntry constructEntry(final boolean requiresNameSpaces)
			throws FeedBuildingException {

		// Namespace and base are set on the entry that was just built, after all build steps.
		constructEntry();
		
		if(requiresNameSpaces){
			
			entry.setNamespace("http://www.w3.org/2005/Atom");
			entry.setXmlBase(getBaseURL());
		}
		return entry;
	}

	/**
	 * This method creates and returns an ODataLink object with correct
	 * attributes.
	 * 
	 * @param title The title of the link
	 * @param type The type of link. Either inline or embedded.
	 * @param href The href in the link which gives access an other Feed/Link
	 * @param rel The relationship in the above link
	 * @param inlineFeed if any, the feed that can exist inside this link.
	 * @return The link object.
	 */
	protected final ODataLink constructLink(final String title, final String type,
			final String href, final String rel, final ODataInlineFeed inlineFeed) {

		ODataLink oLink = new ODataLink();
		oLink.setType(type);
		oLink.setLinkedFeed(inlineFeed);
		oLink.setHref(href);
		oLink.setRel(rel);
		oLink.setTitle(title);

		return oLink;
	}

	/**
	 * Adds an entity to the linked entities object.
	 * 
	 * @param linkedEntity The linked entity to add.
	 */
	public final void addLinkedEntity(final BaseEntity linkedEntity) {

		this.linkedEntities.add(linkedEntity);
	}

	/**
	 * Adds all the entities in the List passed.
	 * 
	 * @param linkedEntities The list of linked entities to add.
	 */
	public final void addLinkedEntities(final List<BaseEntity> linkedEntities) {

		// Appends to the list in use until the next successful constructEntry; a null list throws
		// NullPointerException.
		this.linkedEntities.addAll(linkedEntities);
	}

	/**
	 * Returns the base URL.
	 * 
	 * @return The base URl of the service for which the feed is being prepared.
	 */
	protected String getBaseURL() {

		return baseURL;
	}

	/**
	 * To change the base URL in the feed builder.
	 * 
	 * @param baseUrl The new base URL to use.
	 */
	public void setBaseURL(final String baseUrl) {

		baseURL = baseUrl;
	}
	
	public void setRequestParametersMap(Map<String, String> requestParametersMap)
	{
		this.requestParametersMap = requestParametersMap;
	}
	
	protected Map<String, String> getRequestParametersMap()
	{
		return requestParametersMap;
	}
}
