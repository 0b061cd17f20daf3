package com.telmerex.webservices.odata;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.SessionItemState;
import com.telmerex.storage.persistence.session.SessionItemStateUtil;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.storage.session.SessionStateUtil;
import com.telmerex.storage.session.model.PreviewSession;
import com.telmerex.util.TCMURI;
import com.telmerex.webservices.odata.exceptions.ODataStorageException;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.validation.ValidationFacade;
import com.telmerex.webservices.odata.validators.ValidatorUtil;

import org.springframework.validation.Validator;

/**
 * The Class WritableItemMetasEntryService.
 *
 * @param <T> the generic type
 */
abstract class WritableItemMetasEntryService<T extends ItemMeta> extends AbstractWritableEntryService<T> {

	@Override
	protected void validate(final T entity, final ODataInputElement element) throws ODataValidationException {
		// Same pattern as the other services: no element means insert, no entity means delete with
		// only the ids checked, and both means update.
		if (element == null) {
			ValidationFacade.validate(getValidator(null), entity);
		} else if (entity == null) {
			// check id
			ValidatorUtil.getPublicationId(element);
			ValidatorUtil.getItemId(element);
			// so here we want to delete the item so this just checks if the id
			// is correctly set!
		} else {
			// check id
			ValidatorUtil.getPublicationId(element);
			ValidatorUtil.getItemId(element);
			ValidationFacade.validate(getValidator(element), entity);
		}
	}

	/**
	 * Gets the specific DAO.
	 *
	 * @param publicationId the publication id
	 * @return the specific DAO
	 * @throws StorageException the storage exception
	 */
	protected abstract ItemDAO getSpecificDAO(int publicationId) throws StorageException;

	/**
	 * Gets the item type selector.
	 *
	 * @return the item type selector
	 */
	protected abstract ItemTypeSelector getItemTypeSelector();

	/**
	 * Gets the validator.
	 *
	 * @param element the element
	 * @return the validator
	 */
	protected abstract Validator getValidator(ODataInputElement element);

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.telmerex.webservices.odata.AbstractWritableEntryService#insert(java.lang.Object)
	 */
	@Override
	public T insert(final T entity) throws StorageException, SessionHandlingException, ODataStorageException {
		store(entity);

		// here we return the inserted item, we shouldn't use the entity because
		// this is just partial data but we should build the complete item from
		// the storage.
		int publicationId = entity.getPublicationId();
		int itemId = entity.getItemId();

		ItemDAO itemDAO = getSpecificDAO(entity.getPublicationId());
		// The unchecked cast assumes the DAO returns T for this selector. The result is null when
		// the re-read finds nothing.
		return (T) itemDAO.findByPrimaryKey(publicationId, itemId, getItemTypeSelector());
	}

	@Override
	protected void update(final T entity) throws StorageException, SessionHandlingException, ODataStorageException {
		store(entity);
	}

	/**
	 * Store.
	 *
	 * @param entity the entity
	 * @throws SessionHandlingException the session handling exception
	 * @throws StorageException the storage exception
	 */
	public void store(final T entity) throws SessionHandlingException, StorageException {
		PreviewSession session = SessionManagerFactory.getSessionManager().getCurrentSession();

		if (session != null) {
			ItemDAO itemMetaDAO = getSpecificDAO(entity.getPublicationId());
			// The key is built before the store call, from the entity as received.
			String objectKey = SessionItemStateUtil.buildObjectKey(entity);
			itemMetaDAO.store(entity);

			SessionStateUtil.updateSessionState(session, objectKey, SessionItemState.LOADED, true);

			// put tcmuri also to the object key
			TCMURI tcmuri = new TCMURI(entity.getPublicationId(), entity.getItemId(), getItemType(), 0);
			String tcmObjectKey = SessionItemStateUtil.buildObjectKey(tcmuri);
			SessionStateUtil.updateSessionState(session, tcmObjectKey, SessionItemState.LOADED, true);
		} else {
			throw new SessionHandlingException("No session was started for the update request!");
		}
	}

	@Override
	protected void remove(final ODataInputElement element) throws StorageException, SessionHandlingException, ODataStorageException {
		try {
			PreviewSession session = SessionManagerFactory.getSessionManager().getCurrentSession();

			if (session == null) {
				throw new SessionHandlingException("No session was started for the insert request!");
			}

			int publicationId = ValidatorUtil.getPublicationId(element);
			int itemId = ValidatorUtil.getItemId(element);

			ItemDAO itemMetaDAO = getSpecificDAO(publicationId);
			ItemMeta itemMeta = itemMetaDAO.findByPrimaryKey(publicationId, itemId, getItemTypeSelector());

			if (itemMeta == null) {
				throw new ODataStorageException("No resource was found for the requested item");
			} else {
				// The session keys are built from the meta fetched before removal. Both the object
				// key and the TCM URI key are marked REMOVED with the flag false.
				itemMetaDAO.remove(publicationId, itemId);

				String cpObjectKey = SessionItemStateUtil.buildObjectKey(itemMeta);

				// update the session
				SessionStateUtil.updateSessionState(session, cpObjectKey, SessionItemState.REMOVED, false);

				// put tcmuri also to the object key
				TCMURI tcmuri = new TCMURI(publicationId, itemId, getItemType(), 0);
				String tcmObjectKey = SessionItemStateUtil.buildObjectKey(tcmuri);
				SessionStateUtil.updateSessionState(session, tcmObjectKey, SessionItemState.REMOVED, false);
			}
		} catch (ODataValidationException e) {
			// Bad ids in the URL surface here as storage errors, not validation errors.
			throw new ODataStorageException("The delete url of the request was invalid: " + e.getMessage(), e);
		}
	}

	/**
	 * Gets the item type.
	 *
	 * @return the item type
	 */
	protected abstract int getItemType();
}
