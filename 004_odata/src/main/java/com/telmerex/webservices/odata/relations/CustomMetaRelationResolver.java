/*
 * Handles relation changes between an item's metadata and its custom meta values. Inserts are only
 * logged and updates only warned about, so removal is the one operation that changes data. A
 * removal reads the item and publication ids from the source element and the custom meta value id
 * from the target, then loads the ItemMeta with the DAO chosen for that publication. It checks in
 * the current preview session that neither the ItemMeta nor the value is marked REMOVED, then
 * drops the value from the ItemMeta's list and stores the ItemMeta. Only then does it record
 * MODIFIED for the ItemMeta and REMOVED for the value in the session.
 */
package com.telmerex.webservices.odata.relations;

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
import com.telmerex.storage.session.model.PreviewSessionItem;
import com.telmerex.webservices.odata.DAOUtil;
import com.telmerex.webservices.odata.exceptions.ODataStorageException;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.handler.ODataEntityRelationElement;
import com.telmerex.webservices.odata.validators.ValidatorUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relation resolver for operations on CustomMetas.
 */
public class CustomMetaRelationResolver extends AbstractRelationResolver {
	
	private final Logger log = LoggerFactory.getLogger(CustomMetaRelationResolver.class);

	@Override
	public void insertRelation(ODataEntityRelationElement entityFrom, ODataEntityRelationElement entityTo) throws StorageException, ODataStorageException {
		log.trace("Ignoring insert of relation from {} to {}. The relation is just automatically there once the custom meta has been inserted!", entityFrom.getIdInputElementType(), entityTo.getIdInputElementType());
	}

	@Override
	public void updateRelation(ODataEntityRelationElement entityFrom, ODataEntityRelationElement entityTo) throws StorageException, ODataStorageException {
		// The update does nothing beyond this warning, so callers get no error for it.
		log.warn("This relation will not be updated.");

	}

	@Override
	public void removeRelation(final ODataEntityRelationElement entityFrom, final ODataEntityRelationElement entityTo) throws StorageException, ODataStorageException {
		log.debug("Removing relation from {} to {}.", entityFrom.getIdInputElementType(), entityTo.getIdInputElementType());
		try {
			// Any ODataValidationException raised in this try block is rethrown as an
			// ODataStorageException, with the original message prefixed and the original kept as
			// the cause.
			final int itemId = ValidatorUtil.getItemId(entityFrom.getIdInputElementType());
			final int publicationId = ValidatorUtil.getPublicationId(entityFrom.getIdInputElementType());
			final int cmvId = ValidatorUtil.getId(entityTo.getIdInputElementType());
			log.debug("Attempt to delete the custom meta value with id {}.", cmvId);
			// The same DAO instance both finds and later stores the ItemMeta.
			final ItemDAO itemMetaDAO = (ItemDAO)DAOUtil.getRightDAO(publicationId,StorageTypeMapping.ITEM_META);
			final ItemMeta itemMeta = itemMetaDAO.findByPrimaryKey(publicationId, itemId);
			if ( itemMeta == null ) {
				log.debug("No item meta was found from which to remove the given custom meta!");
				throw new ODataStorageException("No item meta was found for the given custom meta!");
			}
			log.debug("Found item meta for publicationId={} and itemId={}.", publicationId, itemId);
			final PreviewSession session = SessionManagerFactory.getSessionManager().getCurrentSession();
			final String itemMetaObjectKey = SessionItemStateUtil.buildObjectKey(itemMeta);
			final PreviewSessionItem itemMetaSessionItem = SessionManagerFactory.getSessionManager().getSessionItem(session, itemMetaObjectKey);
			final SessionItemState itemMetaSessionState = SessionItemState.valueOf(itemMetaSessionItem.getPreviewSessionState());
			// An ItemMeta already marked REMOVED in this session counts as gone, even though the
			// DAO still returned it.
			if ( itemMetaSessionState == SessionItemState.REMOVED ) {
				log.debug("The custom meta value to remove has the connected item meta removed from the session storage!");
				throw new ODataStorageException("The custom meta value to remove has the connected item meta removed from the session storage!!!");
			} else {
				CustomMetaValue existingCustomMeta = null;
				// Linear search by id in which the first match wins; if no value carries cmvId,
				// existingCustomMeta stays null.
				for ( CustomMetaValue cmv : itemMeta.getCustomMetaValues() ) {
					if ( cmv.getCustomMetaValueId() == cmvId ) {
						existingCustomMeta = cmv;
						break;
					}
				}
				if ( existingCustomMeta == null ) {
					log.debug("The custom meta value to remove was not found in the storage!");
					throw new ODataStorageException("The custom meta value to remove was not found in the storage!");
				} else {
					log.debug("We found the existing custom meta to remove.");
					final String customMetaValueObjectKey = SessionItemStateUtil.buildObjectKey(existingCustomMeta);
					final PreviewSessionItem cmSessionItem = SessionManagerFactory.getSessionManager().getSessionItem(session, customMetaValueObjectKey);
					final SessionItemState cmSessionState = SessionItemState.valueOf(cmSessionItem.getPreviewSessionState());
					// A value already marked REMOVED in the session is reported the same way as
					// one that is missing from the list.
					if ( cmSessionState == SessionItemState.REMOVED ) {
						log.debug("The custom meta value to remove was not found in the storage!");
						throw new ODataStorageException("The custom meta value to remove was not found in the storage!");
					} else {
						// List.remove(Object) drops the first element equal to the value found
						// above.
						itemMeta.getCustomMetaValues().remove(existingCustomMeta);
						// Runs before store, so the stored ItemMeta carries the zeroed ids of
						// every remaining value and related keyword.
						detachItemMetaLinks(itemMeta);
						itemMetaDAO.store(itemMeta);
						// Session states change only after store returns, so if store throws,
						// neither session entry is touched.
						SessionStateUtil.updateSessionState(session, itemMetaObjectKey, SessionItemState.MODIFIED, true);
						SessionStateUtil.updateSessionState(session, customMetaValueObjectKey, SessionItemState.REMOVED, false);
						return;
					}
				}
			}
		} catch (ODataValidationException e) {
			throw new ODataStorageException("The delete request was invalid: "+e.getMessage(), e);
		} catch (SessionHandlingException e) {
			// Session lookup and update failures are rewrapped the same way as validation
			// failures.
			throw new ODataStorageException("A session handling exception has occured: "+e.getMessage(), e);
		}
	}

	/**
	 * Sets customMetaValueId to 0 on each value still held by the ItemMeta and relationId to 0 on
	 * each related keyword, changing those objects in place.
	 */
	private void detachItemMetaLinks(final ItemMeta itemMeta) {
		log.debug("Reinitializing the custom meta value id of all custom meta value of the existing item meta.");
		for ( CustomMetaValue cmv : itemMeta.getCustomMetaValues() ) { cmv.setCustomMetaValueId(0); }
		log.debug("Reinitializing the custom meta value id of all custom meta value of the existing item meta.");
		for ( RelatedKeyword rk : itemMeta.getRelatedKeywords() ) { rk.setRelationId(0); }
	}
}
