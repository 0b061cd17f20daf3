/*
 * Handles writes of component presentations to the current preview session. Insert, update and
 * delete each validate first, then store or remove through DAOs chosen by publication id, and
 * record the changed objects' keys in the session. Insert parses the body, validates it with no
 * element, stores it, then reads the stored presentation back and builds the OData entry from that
 * copy. Update validates the parsed body against the ids in the element, while delete checks only
 * those ids before removing. Storing runs the TCDL content transformation, makes sure a template
 * meta exists, stores the meta and then creates or updates the presentation.
 */
package com.telmerex.webservices.odata;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.TemplateMeta;
import com.telmerex.storage.dao.ComponentPresentationDAO;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.SessionItemState;
import com.telmerex.storage.persistence.session.SessionItemStateUtil;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.storage.session.SessionStateUtil;
import com.telmerex.storage.session.model.PreviewSession;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;
import com.telmerex.tcdl.TCDLTransformerException;
import com.telmerex.webservices.extension.WebserviceExtensionType;
import com.telmerex.webservices.extension.ODataWritableEntryService;
import com.telmerex.webservices.odata.builders.ComponentPresentationEntryBuilder;
import com.telmerex.webservices.odata.builders.EntryBuilder;
import com.telmerex.webservices.odata.entityparsers.ComponentPresentationCompound;
import com.telmerex.webservices.odata.entityparsers.ComponentPresentationParser;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.exceptions.ODataStorageException;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.validation.ValidationFacade;
import com.telmerex.webservices.odata.validators.ComponentPresentationValidator;
import com.telmerex.webservices.odata.validators.ValidatorUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class WritableComponentPresentationsEntryService.
 */
public class WritableComponentPresentationsEntryService extends RelationHandler implements ODataWritableEntryService {

	/** The Constant LOG. */
	private static final Logger LOG = LoggerFactory.getLogger(WritableComponentPresentationsEntryService.class);

	@Override
	public WebserviceExtensionType getExtensionType() {
		return WebserviceExtensionType.WritableService;
	}

	@Override
	public String getExtensionName() {
		// The extension name is the same string that getType returns, the COMPONENTPRESENTATIONS
		// bundle name.
		return getType();
	}

	/* (non-Javadoc)
	 * @see com.telmerex.webservices.extension.ODataEntryService#getType()
	 */
	@Override
	public String getType() {
		return DefaultDataTypeBundle.COMPONENTPRESENTATIONS.getName();
	}

	/* (non-Javadoc)
	 * @see com.telmerex.webservices.extension.ODataWritableEntryService#insert(com.telmerex.webservices.odata.input.ODataInputElement, java.lang.String, java.lang.String, com.telmerex.webservices.odata.input.handler.ODataMediaType)
	 */
	@Override
	public ODataEntry insert(final ODataInputElement element, final String baseURL, final String data, final ODataMediaType mediaType)
			throws ODataStorageException, ODataParsingException, ODataValidationException {

		LOG.debug("Inserting entity into webservice endpoint.");
		// Parse, validate and store run in this order, so a body that fails parsing or validation
		// never reaches storage or the session.
		try {
			// parsing of the data
			ComponentPresentationCompound parsedEntity = parseEntity(data, mediaType);
			// validating
			validate(parsedEntity, null);
			// storing
			store(parsedEntity);
			// read the stored component presentation back
			ComponentPresentationDAO componentPresentationDAO = (ComponentPresentationDAO) AbstractWritableEntryService
					.getRightDAO(parsedEntity.getComponentPresentation().getPublicationId(), StorageTypeMapping.COMPONENT_PRESENTATION);
			// The read-back uses the same four-part key that store wrote: publication, component,
			// template, and the type derived from the meta's output format. The response therefore
			// reflects what storage holds after the TCDL transformation rather than the raw parsed
			// body.
			ComponentPresentation storedEntity = componentPresentationDAO.getComponentPresentation(parsedEntity
					.getComponentPresentation().getPublicationId(), parsedEntity.getComponentPresentation().getComponentId(), parsedEntity
					.getComponentPresentation().getTemplateId(),
					MapperFactory.getComponentPresentationType(parsedEntity.getComponentPresentationMeta().getOutputFormat()));
			// now build result
			return buildResponse(storedEntity, baseURL, mediaType);
		} catch (ODataParsingException e) {
			// Parsing and validation failures are rethrown as their own type, so callers can still
			// tell them apart. Only the message gains a prefix; for example "bad token" becomes
			// "The input data could not be parsed: bad token".
			throw new ODataParsingException("The input data could not be parsed: " + e.getMessage(), e);
		} catch (ODataValidationException e) {
			throw new ODataValidationException("The input data was invalid: " + e.getMessage(), e);
		} catch (StorageException e) {
			throw new ODataStorageException("Storage not available: " + e.getMessage(), e);
		} catch (final SessionHandlingException e) {
			// store throws this when there is no current preview session, and in that case nothing
			// has been written.
			throw new ODataStorageException("Unable to read session data: " + e.getMessage(), e);
		} catch (FeedBuildingException e) {
			// A failure while building the response entry is reported as a storage error, even
			// though the data has already been stored at this point.
			throw new ODataStorageException("Could not build final result answer: " + e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.telmerex.webservices.extension.ODataWritableEntryService#update(com.telmerex.webservices.odata.input.ODataInputElement, java.lang.String, com.telmerex.webservices.odata.input.handler.ODataMediaType)
	 */
	@Override
	public void update(final ODataInputElement element, final String data, final ODataMediaType mediaType) throws ODataStorageException,
			ODataParsingException, ODataValidationException {

		LOG.debug("Updating entity from webservice endpoint.");
		// Unlike insert, update passes the element to validate, so the ids from the request must
		// be present and the body is checked against them. Nothing is read back or returned.
		try {
			// parsing of the data
			ComponentPresentationCompound parsedEntity = parseEntity(data, mediaType);
			// validating
			validate(parsedEntity, element);
			// storing
			store(parsedEntity);
		} catch (ODataParsingException e) {
			throw new ODataParsingException("The input data could not be parsed: " + e.getMessage(), e);
		} catch (ODataValidationException e) {
			throw new ODataValidationException("The input data was invalid: " + e.getMessage(), e);
		} catch (StorageException e) {
			throw new ODataStorageException("Storage not available: " + e.getMessage(), e);
		} catch (final SessionHandlingException e) {
			throw new ODataStorageException("Unable to update session data: " + e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.telmerex.webservices.extension.ODataWritableEntryService#delete(com.telmerex.webservices.odata.input.ODataInputElement)
	 */
	@Override
	public void delete(final ODataInputElement element) throws ODataStorageException, ODataValidationException {

		LOG.debug("Deleting entity from webservice endpoint.");
		// Validation with a null entity only checks that the element carries the publication,
		// component and template ids; no body is involved.
		try {
			// validating
			validate(null, element);
			// deleting
			remove(element);
		} catch (ODataValidationException e) {
			throw new ODataValidationException("The delete url of the request was invalid: " + e.getMessage(), e);
		} catch (StorageException e) {
			throw new ODataStorageException("Storage not available: " + e.getMessage(), e);
		} catch (final SessionHandlingException e) {
			throw new ODataStorageException("Unable to update session data: " + e.getMessage(), e);
		}
	}

	/**
	 * Parses the entity.
	 *
	 * @param data the data
	 * @param mediaType the media type
	 * @return the component presentation compound
	 * @throws ODataParsingException the o data parsing exception
	 */
	protected ComponentPresentationCompound parseEntity(final String data, final ODataMediaType mediaType) throws ODataParsingException {
		return ComponentPresentationParser.parseEntity(data, mediaType);
	}

	/**
	 * Validate.
	 *
	 * @param entity the entity
	 * @param element the element
	 * @throws ODataValidationException the o data validation exception
	 */
	protected void validate(final ComponentPresentationCompound entity, final ODataInputElement element) throws ODataValidationException {
		// The branch is chosen by which argument is null. A null element means insert, so the
		// whole body is validated. A null entity means delete, so only the ids are checked. Both
		// present means update, where the ids are checked and the body is validated against the
		// element.
		if (element == null) {
			ValidationFacade.validate(new ComponentPresentationValidator(), entity);
		} else if (entity == null) {
			// The id getters' return values are discarded here; they are called only for the
			// ODataValidationException they declare.
			ValidatorUtil.getPublicationId(element);
			ValidatorUtil.getComponentId(element);
			ValidatorUtil.getTemplateId(element);
		} else {
			// check id
			ValidatorUtil.getPublicationId(element);
			ValidatorUtil.getComponentId(element);
			ValidatorUtil.getTemplateId(element);
			ValidationFacade.validate(new ComponentPresentationValidator(element), entity);
		}
	}

	// HELPFUL METHODS

	/**
	 * Builds the response.
	 *
	 * @param cp the cp
	 * @param baseURL the base url
	 * @param mediaType the media type
	 * @return the o data entry
	 * @throws FeedBuildingException the feed building exception
	 */
	protected ODataEntry buildResponse(final ComponentPresentation cp, final String baseURL, final ODataMediaType mediaType)
			throws FeedBuildingException {
		EntryBuilder resultBuilder = new ComponentPresentationEntryBuilder();
		resultBuilder.setBaseURL(baseURL);
		resultBuilder.addEntity(cp);
		// The entry is built from the presentation passed in, which insert has just read back from
		// storage.
		ODataEntry responseEntry = resultBuilder.constructEntry(true);
		// overwrite the content type
		if (!ODataMediaType.APPLICATION_JSON.equals(mediaType)) {
			// Any media type other than APPLICATION_JSON, including a null one, gets its content
			// type set to application/xml. This is because equals on the constant returns false
			// for null.
			responseEntry.getContent().setType("application/xml");
		}
		return responseEntry;
	}

	/**
	 * Store.
	 *
	 * @param entity the entity
	 * @throws SessionHandlingException the session handling exception
	 * @throws StorageException the storage exception
	 * @throws ODataStorageException the o data storage exception
	 */
	private void store(final ComponentPresentationCompound entity) throws SessionHandlingException, StorageException, ODataStorageException {

		// The session is checked before any DAO is touched. Without a session, store throws
		// SessionHandlingException and writes nothing.
		PreviewSession session = SessionManagerFactory.getSessionManager().getCurrentSession();

		if (session != null) {

			ComponentPresentation cp = entity.getComponentPresentation();
			ComponentPresentationMeta cpm = entity.getComponentPresentationMeta();

			// The presentation type comes from the meta's output format. The same type is used
			// both to look up the existing presentation and to create or update it, so the two
			// cannot disagree.
			ComponentPresentationTypeEnum cpType = MapperFactory.getComponentPresentationType(cpm.getOutputFormat());
			// store
			ComponentPresentationDAO cpDAO = (ComponentPresentationDAO) AbstractWritableEntryService.getRightDAO(cp.getPublicationId(),
					StorageTypeMapping.COMPONENT_PRESENTATION);
			ComponentPresentationMetaDAO cpmDAO = (ComponentPresentationMetaDAO) AbstractWritableEntryService.getRightDAO(
					cp.getPublicationId(), StorageTypeMapping.COMPONENT_PRESENTATION_META);
			// All three DAOs are picked by the presentation's publication id, so the meta and
			// template are stored in that same publication.
			ItemDAO itemDAO = (ItemDAO) AbstractWritableEntryService.getRightDAO(cp.getPublicationId(), StorageTypeMapping.ITEM_META);

			// TCDL transformation of the component presentation content
			transformCPContent(cp, cpm);

			int publicationId = cp.getPublicationId();
			String cpKey = SessionItemStateUtil.buildObjectKey(cp);
			String cpmKey = SessionItemStateUtil.buildObjectKey(cpm);

			// If no template meta exists for the template id, a new one is made from the
			// presentation's ids and the meta's output format, with priority fixed at 200. The
			// template meta is stored in both cases, so an existing one is written again
			// unchanged.
			TemplateMeta tm = (TemplateMeta) itemDAO.findByPrimaryKey(publicationId, cp.getTemplateId(), ItemTypeSelector.TEMPLATE);
			if (tm == null) {
				tm = new TemplateMeta();
				tm.setItemId(cp.getTemplateId());
				tm.setPublicationId(publicationId);
				tm.setOutputFormat(cpm.getOutputFormat());
				tm.setPriority(200);
			}
			itemDAO.store(tm);

			// The meta is stored before the presentation, and the template before both.
			cpmDAO.store(cpm);

			// An existing presentation is looked up by publication, component, template and type.
			// If one is found it is updated, otherwise it is created, so repeating the same insert
			// overwrites instead of duplicating.
			ComponentPresentation componentPresentation = cpDAO.getComponentPresentation(cp.getPublicationId(), cp.getComponentId(),
					cp.getTemplateId(), cpType);
			if (componentPresentation != null) {
				cpDAO.update(cp, cpType);
			} else {
				cpDAO.create(cp, cpType);
			}

			// set session changed
			SessionStateUtil.updateSessionState(session, cpKey, SessionItemState.LOADED, true);
			// Both keys were built before any DAO call and are now marked LOADED, so the session
			// tracks the presentation and its meta as separate objects.
			SessionStateUtil.updateSessionState(session, cpmKey, SessionItemState.LOADED, true);

		} else {
			throw new SessionHandlingException("No session was started for the update request!");
		}
	}

	/**
	 * Removes the entity.
	 *
	 * @param element the element
	 * @throws StorageException the storage exception
	 * @throws SessionHandlingException the session handling exception
	 * @throws ODataStorageException the o data storage exception
	 */
	protected void remove(final ODataInputElement element) throws StorageException, SessionHandlingException, ODataStorageException {

		// Invalid ids from the element surface here as ODataValidationException and are turned
		// into ODataStorageException at the end of this method.
		try {
			PreviewSession session = SessionManagerFactory.getSessionManager().getCurrentSession();

			if (session == null) {
				throw new SessionHandlingException("No session was started for the insert request!");
			}

			int publicationId = ValidatorUtil.getPublicationId(element);
			int componentId = ValidatorUtil.getComponentId(element);
			int templateId = ValidatorUtil.getTemplateId(element);

			ComponentPresentationMetaDAO cpmDAO = (ComponentPresentationMetaDAO) AbstractWritableEntryService.getRightDAO(publicationId,
					StorageTypeMapping.COMPONENT_PRESENTATION_META);
			// The meta is looked up first because its output format gives the presentation type
			// needed to find the presentation. A missing meta throws before anything is removed.
			ComponentPresentationMeta cpm = cpmDAO.findByPrimaryKey(publicationId, componentId, templateId);
			if (cpm == null) {
				throw new ODataStorageException("No meta was found for the requested item");
			}
			ComponentPresentationTypeEnum cpType = MapperFactory.getComponentPresentationType(cpm.getOutputFormat());

			ComponentPresentationDAO cpDAO = (ComponentPresentationDAO) AbstractWritableEntryService.getRightDAO(publicationId,
					StorageTypeMapping.COMPONENT_PRESENTATION);
			ComponentPresentation componentPresentation = cpDAO.getComponentPresentation(publicationId, componentId, templateId, cpType);

			if (componentPresentation == null) {
				// A meta without a matching presentation of that type also throws, and the session
				// is left untouched.
				throw new ODataStorageException("No resource was found for the requested item");
			} else {
				// Only the presentation is removed through a DAO here, yet the next steps mark
				// both the presentation's and the meta's keys REMOVED in the session.
				cpDAO.remove(publicationId, componentId, templateId, cpType);

				// The key is built from the presentation read from storage, not from the ids in
				// the request.
				String cpObjectKey = SessionItemStateUtil.buildObjectKey(componentPresentation);
				String cpmObjectKey = SessionItemStateUtil.buildObjectKey(cpm);
				// update the session
				SessionStateUtil.updateSessionState(session, cpObjectKey, SessionItemState.REMOVED, false);
				SessionStateUtil.updateSessionState(session, cpmObjectKey, SessionItemState.REMOVED, false);
			}
		} catch (ODataValidationException e) {
			throw new ODataStorageException("The delete url of the request was invalid: " + e.getMessage(), e);
		}
	}

	protected static void transformCPContent(final ComponentPresentation entity, final ComponentPresentationMeta componentPresentationMeta)
			throws ODataStorageException {

		// With a null meta the content is left as it is and only a warning is logged. Both checked
		// exceptions from the transformer become ODataStorageException with the same prefix.
		if (null != componentPresentationMeta) {
			LOG.debug("Got the component presentation meta. Apply transformations depending on the type.");
			try {
				TransformerUtil.transformComponentPresentation(entity, componentPresentationMeta);
			} catch (TCDLTransformerException e) {
				throw new ODataStorageException("The input data could not be transformed: " + e.getMessage(), e);
			} catch (ConfigurationException e) {
				throw new ODataStorageException("The input data could not be transformed: " + e.getMessage(), e);
			}
		} else {
			LOG.warn("Couldn't find component presentation meta so no transformations applied!");
		}
	}

}
