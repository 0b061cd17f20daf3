/*
 * Turns one stored ComponentPresentation, keyed by publication, component and template ids, into
 * an OData entry. Besides the links and fixed meta info, buildContent assembles the presentation's
 * content through ComponentPresentationAssembler using the request parameters. It also looks up
 * the ComponentPresentationMeta through the storage DAO for the same publication. Both results go
 * into the property wrapper together with the entity. addEntity must run first, because
 * buildContent checks the stored entity and the other build methods read it.
 */
package com.telmerex.webservices.odata.builders;

import com.telmerex.broker.StorageException;
import com.telmerex.dynamiccontent.ComponentPresentationAssembler;
import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.webservices.odata.DefaultDataTypeBundle;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.model.ODataAuthor;
import com.telmerex.webservices.odata.model.ODataCategory;
import com.telmerex.webservices.odata.model.ODataLink;
import com.telmerex.webservices.odata.model.ODataProperty;
import com.telmerex.webservices.odata.model.wrappers.ComponentPresentationPropertyWrapper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentPresentationEntryBuilder extends EntryBuilder 
{
	private static final Logger LOG = LoggerFactory.getLogger(ComponentPresentationEntryBuilder.class);
	/**
	 * Set by addEntity and null until then.
	 */
	private ComponentPresentation componentPresentation;
	
	@Override
	public void addEntity(BaseEntity entity) throws FeedBuildingException 
	{
		if (entity == null)
		{
			throw new FeedBuildingException("Cannot use component entry builder with a null entity.");
		}
		else if (entity instanceof ComponentPresentation)
		{
			this.componentPresentation = (ComponentPresentation)entity;
		}
		else
		{
			throw new FeedBuildingException("Unsupported base entity for component entry builder.");
		}		
	}
	
	@Override
	protected void buildContent() throws FeedBuildingException 
	{
		if (this.componentPresentation == null)
		{
			throw new FeedBuildingException("Component presentation must be set prior to building the structure group entry content") ;
		}
		
		// The assembler is created per publication. getContent receives the component id, the
		// template id and the request parameter map, so the assembled content can vary with the
		// request.
		ComponentPresentationAssembler cpAssembler = new ComponentPresentationAssembler(componentPresentation.getPublicationId());		
		String tcdlCPContent = cpAssembler.getContent(componentPresentation.getComponentId(), 
		componentPresentation.getTemplateId(), this.getRequestParametersMap());
		
		// Stays null when the lookup throws StorageException, so the wrapper receives no meta in
		// that case. The failure is only logged at debug level, and the entry is still built.
		ComponentPresentationMeta componentPresentationMeta = null;
		try
		{
			// The DAO is fetched for this publication and the COMPONENT_PRESENTATION_META storage
			// type, then cast. The primary key order is publication id, component id, template id.
			ComponentPresentationMetaDAO componentPresentationDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(componentPresentation.getPublicationId(),
					StorageTypeMapping.COMPONENT_PRESENTATION_META);
			componentPresentationMeta = componentPresentationDAO.findByPrimaryKey(
					componentPresentation.getPublicationId(),
					componentPresentation.getComponentId(),
					componentPresentation.getTemplateId());
		}
		catch (StorageException e)
		{
			LOG.debug("Could not find the meta of the component presentation.");
		}		
		entry.setPropertyWrapper(new ComponentPresentationPropertyWrapper(componentPresentation,
				tcdlCPContent, componentPresentationMeta));
	}

	@Override
	protected void buildLinks() 
	{
		List<ODataLink> links = new ArrayList<ODataLink>();
		// All four links share the key path. For publication 2, component 10 and template 20 the
		// edit link targets ComponentPresentations(PublicationId=2,ComponentId=10,TemplateId=20).
		// Component, Template and Pages append their names to that path; the first two are typed
		// as entries and Pages as a feed.
		links.add(this.constructLink("ComponentPresentation", null , String.format("ComponentPresentations(PublicationId=%d,ComponentId=%d,TemplateId=%d)", 
				componentPresentation.getPublicationId(),
				componentPresentation.getComponentId(), 
				componentPresentation.getTemplateId()),"edit", null));	
		
		links.add(this.constructLink("Component","application/atom+xml;type=entry" , String.format("ComponentPresentations(PublicationId=%d,ComponentId=%d,TemplateId=%d)/Component", 
				componentPresentation.getPublicationId(),
				componentPresentation.getComponentId(), 
				componentPresentation.getTemplateId()),"http://schemas.microsoft.com/ado/2007/08/dataservices/related/Component", null));	
	
		links.add(this.constructLink("Template","application/atom+xml;type=entry" , String.format("ComponentPresentations(PublicationId=%d,ComponentId=%d,TemplateId=%d)/Template", 
				componentPresentation.getPublicationId(),
				componentPresentation.getComponentId(), 
				componentPresentation.getTemplateId()),"http://schemas.microsoft.com/ado/2007/08/dataservices/related/Template", null));	
		
		links.add(this.constructLink("Pages","application/atom+xml;type=feed" , String.format("ComponentPresentations(PublicationId=%d,ComponentId=%d,TemplateId=%d)/Pages", 
				componentPresentation.getPublicationId(),
				componentPresentation.getComponentId(), 
				componentPresentation.getTemplateId()),"http://schemas.microsoft.com/ado/2007/08/dataservices/related/Pages", null));	

		entry.setLinks(links);
		
	}

	@Override
	protected void buildMetaInfo() 
	{
		entry.setId(String.valueOf(this.getBaseURL() + String.format("ComponentPresentations(PublicationId=%d,ComponentId=%d,TemplateId=%d)", 
				componentPresentation.getPublicationId(),
				componentPresentation.getComponentId(),
				componentPresentation.getTemplateId())));
		// The title is the fixed text "Component presentation", and the updated value is the time
		// the entry is built.
		entry.setTitle(new ODataProperty("Component presentation"));
		entry.setAuthor(new ODataAuthor(""));
		entry.setCategory(new ODataCategory("Telmerex.ContentDelivery.ComponentPresentation"));
		entry.setUpdated(java.util.Calendar.getInstance().getTime());
		entry.setEntryType(DefaultDataTypeBundle.COMPONENTPRESENTATIONS);
	}

}
