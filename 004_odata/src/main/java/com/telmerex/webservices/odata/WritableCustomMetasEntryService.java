/*
 * Writes custom meta values into the item meta they belong to, within the current preview session,
 * by overriding the hooks of AbstractWritableEntryService. Insert and update both go through
 * store, which loads the owning item meta. It then either overwrites the fields of the value with
 * the matching id or appends the value, resets all value and keyword relation ids, and stores the
 * whole item meta again. Appended values are read back, so the returned value and its session key
 * carry the id that storage assigned. Remove only logs a warning.
 */
package com.telmerex.webservices.odata;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.CustomMetaValue;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.RelatedKeyword;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.SessionItemState;
import com.telmerex.storage.persistence.session.SessionItemStateUtil;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.storage.session.SessionStateUtil;
import com.telmerex.storage.session.model.PreviewSession;
import com.telmerex.webservices.odata.builders.CustomMetaEntryBuilder;
import com.telmerex.webservices.odata.builders.EntryBuilder;
import com.telmerex.webservices.odata.entityparsers.CustomMetaParser;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.exceptions.ODataStorageException;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.validation.ValidationFacade;
import com.telmerex.webservices.odata.validators.CustomMetaValidator;
import com.telmerex.webservices.odata.validators.ValidatorUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class WritableCustomMetasEntryService.
 */
public class WritableCustomMetasEntryService extends AbstractWritableEntryService<CustomMetaValue> {

	/** The log. */
	private final Logger log = LoggerFactory.getLogger(WritableCustomMetasEntryService.class);

	/* (non-Javadoc)
	 * @see com.telmerex.webservices.extension.ODataEntryService#getType()
	 */
	@Override
	public String getType() {
		return DefaultDataTypeBundle.CUSTOMMETAS.getName();
	}

	@Override
	protected CustomMetaValue parseEntity(final String data, final ODataMediaType mediaType) throws ODataParsingException {
		return CustomMetaParser.parseEntity(data, mediaType);
	}

	@Override
	protected void validate(final CustomMetaValue entity, final ODataInputElement element) throws ODataValidationException {
		// The cases mirror the other writable services: a null element means insert, a null entity
		// means delete, and both present means update. Only the single id of the element is
		// checked, and its return value is discarded.
		if (element == null) {
			ValidationFacade.validate(new CustomMetaValidator(), entity);
		} else if (entity == null) {
			// check id
			ValidatorUtil.getId(element);
			// here we want to remove a custom meta
		} else {
			// check id
			ValidatorUtil.getId(element);
			ValidationFacade.validate(new CustomMetaValidator(element), entity);
		}
	}

	@Override
	protected EntryBuilder getEntryBuilder() {
		return new CustomMetaEntryBuilder();
	}

	@Override
	protected CustomMetaValue insert(final CustomMetaValue entity) throws StorageException, SessionHandlingException, ODataStorageException {
		// Insert returns whatever store returns: the re-read or appended value on the append path,
		// and null when an existing value is overwritten.
		return store(entity);
	}

	@Override
	protected void update(final CustomMetaValue entity) throws StorageException, SessionHandlingException, ODataStorageException {
		store(entity);
	}

	private CustomMetaValue store(final CustomMetaValue entity) throws SessionHandlingException, StorageException, ODataStorageException {
		// The result is set on the append path; on the overwrite path it keeps this initial null.
		CustomMetaValue result = null;

		PreviewSession session = SessionManagerFactory.getSessionManager().getCurrentSession();
		if (session != null) {

			// store
			ItemDAO itemMetaDAO = (ItemDAO) getRightDAO(entity.getPublicationId(), StorageTypeMapping.ITEM_META);

			// The owning item meta is found by the entity's publication and item id. If there is
			// none, store throws ODataStorageException and nothing is written.
			ItemMeta itemMeta = itemMetaDAO.findByPrimaryKey(entity.getPublicationId(), entity.getItemId());

			if (itemMeta != null) {
				// check id, if we have an id, let's try to find the
				// custommetavalue
				if (entity.getCustomMetaValueId() != 0) {
					// An id of 0 means the value has no id and is appended. Any other id is
					// searched linearly through the item meta's values, and the first match is
					// used.
					log.debug("The custom meta value has an id, we will try to find and update the record!");
					CustomMetaValue existingCustomMeta = null;
					for (CustomMetaValue cmv : itemMeta.getCustomMetaValues()) {
						if (cmv.getCustomMetaValueId() == entity.getCustomMetaValueId()) {
							existingCustomMeta = cmv;
							break;
						}
					}
					// An id that matches nothing also falls back to appending. For example, id 42
					// with no value 42 in the list is appended, its id is reset to 0, and storage
					// assigns a new one.
					if (existingCustomMeta == null) {
						// not found, add to custom meta list
						log.debug("The custom meta value to update was not found in the storage!");
						log.debug("Adding custom meta value to the list of existing values.");
						result = insertInSession(entity, session, itemMetaDAO, itemMeta);
					} else {
						log.debug("We found the existing custom meta to update.");
						// The key is built before the setters and before detachItemMetaLinks
						// resets every id to 0, so it still carries the value's original id.
						String customMetaValueObjectKey = SessionItemStateUtil.buildObjectKey(existingCustomMeta);
						// update fields but not the ids and the relationships!
						existingCustomMeta.setDateValue(entity.getDateValue());
						existingCustomMeta.setFloatValue(entity.getFloatValue());
						existingCustomMeta.setItemType(entity.getItemType());
						existingCustomMeta.setKeyName(entity.getKeyName());
						existingCustomMeta.setKeyType(entity.getKeyType());
						existingCustomMeta.setStringValue(entity.getStringValue());
						// Every value and keyword relation id is zeroed before the whole item meta
						// is stored, including the one just overwritten.
						detachItemMetaLinks(itemMeta);
						itemMetaDAO.store(itemMeta);

						// result stays null when an existing value is updated
						// put the result into the session!
						SessionStateUtil.updateSessionState(session, customMetaValueObjectKey, SessionItemState.LOADED, true);
					}

				} else {
					log.debug("The custom meta value seems to have no id, we will insert it into the list of custom metas!");
					result = insertInSession(entity, session, itemMetaDAO, itemMeta);
				}

			} else {
				log.debug("The custom meta value to update has no connected item meta in the storage!!!");
				throw new ODataStorageException("The custom meta value to update has no connected item meta in the storage!!!");
			}
		} else {
			// no session!
			throw new SessionHandlingException("No session was started for the update request!");
		}
		return result;
	}

	private CustomMetaValue insertInSession(final CustomMetaValue entity, final PreviewSession session, final ItemDAO itemMetaDAO,
			final ItemMeta itemMeta) throws StorageException, SessionHandlingException {
		CustomMetaValue result;
		result = entity;
		// The entity is appended to the item meta's own list, then detachItemMetaLinks also sets
		// the entity's id to 0.
		itemMeta.getCustomMetaValues().add(entity);

		// reset the ids so the item meta gets stored with fresh relations
		detachItemMetaLinks(itemMeta);

		log.debug("Storing the whole item meta again.");
		itemMetaDAO.store(itemMeta);
		// After storing, the item meta is read again. The last value in the re-read list is taken
		// as the appended one, and its key is built with the id storage gave it. If the re-read
		// finds nothing, the entity is returned with id 0 and the session is not updated.
		ItemMeta sessionItemMeta = itemMetaDAO.findByPrimaryKey(entity.getPublicationId(), entity.getItemId());
		if (sessionItemMeta != null) {
			result = sessionItemMeta.getCustomMetaValues().get(sessionItemMeta.getCustomMetaValues().size() - 1);
			// The key is built from the re-read value, which carries the id assigned by the
			// storage.
			String customMetaValueObjectKey = SessionItemStateUtil.buildObjectKey(result);
			SessionStateUtil.updateSessionState(session, customMetaValueObjectKey, SessionItemState.LOADED, true);
		}
		return result;
	}

	/**
	 * Nothing is removed from storage or recorded in the session; the call only logs the element
	 * and returns normally.
	 */
	@Override
	protected void remove(final ODataInputElement element) throws StorageException, SessionHandlingException, ODataStorageException {
		// WE JUST GIVE OUT A WARN BUT DON'T DO ANYTHING!
		log.warn("Ignoring remove of custom meta value for element {}! A custom meta value gets removed by removing the relation to its item meta!",
				element);
	}

	/**
	 * Detach item meta links.
	 *
	 * @param itemMeta the item meta
	 */
	private void detachItemMetaLinks(ItemMeta itemMeta) {
		// Changes the item meta's lists in place, setting every custom meta value id and every
		// related keyword relation id to 0. Any caller still holding one of these objects
		// therefore sees id 0 afterwards.
		log.debug("Reinitializing the custom meta value id of all custom meta value of the existing item meta.");
		for (CustomMetaValue cmv : itemMeta.getCustomMetaValues()) {
			cmv.setCustomMetaValueId(0);
		}
		log.debug("Reinitializing the custom meta value id of all custom meta value of the existing item meta.");
		for (RelatedKeyword rk : itemMeta.getRelatedKeywords()) {
			rk.setRelationId(0);
		}
	}
}
