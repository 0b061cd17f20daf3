/*
 * Handles create, update and delete of binary metadata in a preview session, keyed by publication
 * id and item id. The base service parses the body with parseEntity, checks it with validate, then
 * calls insert, update or remove, and insert and update both go through store. When component
 * metadata with the same publication and item id already exists, store removes it and zeroes the
 * ids of its custom meta values and related keywords. It then writes the binary metadata, writes
 * the component back and marks the component MODIFIED. remove deletes the binary record and marks
 * it REMOVED, and every write needs a current session.
 */
package com.telmerex.webservices.odata;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.CustomMetaValue;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.RelatedKeyword;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.SessionItemState;
import com.telmerex.storage.persistence.session.SessionItemStateUtil;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.storage.session.SessionStateUtil;
import com.telmerex.storage.session.model.PreviewSession;
import com.telmerex.webservices.odata.builders.BinaryMetaEntryBuilder;
import com.telmerex.webservices.odata.builders.EntryBuilder;
import com.telmerex.webservices.odata.entityparsers.BinaryMetaParser;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.exceptions.ODataStorageException;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.validation.ValidationFacade;
import com.telmerex.webservices.odata.validators.BinaryMetaValidator;
import com.telmerex.webservices.odata.validators.ValidatorUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides feed and entry processing to insert/update binaryMeta (binary meta) data stored in the session.
 * The class inherits from {@link com.telmerex.webservices.odata.AbstractWritableEntryService}.
 *
 * @see com.telmerex.webservices.odata.AbstractWritableEntryService
 */
public class WritableBinaryMetasEntryService extends AbstractWritableEntryService<BinaryMeta> {

    private static final Logger LOG = LoggerFactory.getLogger(WritableBinaryMetasEntryService.class);

    /**
     * Returns odata input element name corresponding to this entry service.
     *
     * @return odata input element name.
     */
    public String getType() {
        // The type name comes from the shared DefaultDataTypeBundle entry for binaries.
        return DefaultDataTypeBundle.BINARIES.getName();
    }

    @Override
    protected BinaryMeta parseEntity(String binary, ODataMediaType mediaType) throws ODataParsingException {

        return BinaryMetaParser.parseEntity(binary, mediaType);
    }

    @Override
    protected void validate(BinaryMeta entity, ODataInputElement odataInputElement) throws ODataValidationException {

        // The null checks pick the case in this order, so no input element means POST even for a
        // null entity. Only publication id and binary id are checked here, with no variant id as
        // in the content and variant services.
        if (odataInputElement == null) {
            //POST
            ValidationFacade.validate(new BinaryMetaValidator(), entity);
        } else if (entity == null) {
            //DELETE
            ValidatorUtil.getPublicationId(odataInputElement);
            ValidatorUtil.getBinaryId(odataInputElement);
        } else {
            //PUT
            ValidatorUtil.getPublicationId(odataInputElement);
            // These getters run only for the ODataValidationException they may throw; their values
            // are discarded.
            ValidatorUtil.getBinaryId(odataInputElement);
            ValidationFacade.validate(new BinaryMetaValidator(odataInputElement), entity);
        }
    }

    /**
     * Returns the entry builder corresponding to this entry service.
     *
     * @return entry builder. {@link com.telmerex.webservices.odata.builders.EntryBuilder}
     */
    @Override
    protected EntryBuilder getEntryBuilder() {

        return new BinaryMetaEntryBuilder();
    }

    @Override
    protected BinaryMeta insert(BinaryMeta entity) throws StorageException, SessionHandlingException,
            ODataStorageException {

        // The entity's item id serves as the binary id for reading the record back after store, so
        // the caller receives the stored copy.
        int publicationId = entity.getPublicationId();
        int itemId = entity.getItemId();

        store(entity);

        ItemDAO binaryMetaDAO = (ItemDAO) getRightDAO(publicationId, StorageTypeMapping.BINARY_META);

        return binaryMetaDAO.findBinaryByPrimaryKey(publicationId, itemId);
    }

    @Override
    protected void update(BinaryMeta entity) throws StorageException, SessionHandlingException,
            ODataStorageException {

        store(entity);
    }

    private void store(BinaryMeta entity) throws SessionHandlingException, StorageException {

        PreviewSession session = SessionManagerFactory.getSessionManager().getCurrentSession();

        if (session != null) {
            // get the object key for the updated binaryMeta
            String binaryMetaObjectKey = SessionItemStateUtil.buildObjectKey(entity);

            int publicationId = entity.getPublicationId();
            int itemId = entity.getItemId();

            ItemDAO binaryMetaDAO = (ItemDAO) getRightDAO(publicationId, StorageTypeMapping.BINARY_META);
            // The component metadata DAO is queried with the same publication and item id as the
            // binary, to find a component record that shares those ids.
            ItemDAO componentMetaDAO = (ItemDAO) getRightDAO(publicationId, StorageTypeMapping.COMPONENT_META);

            ComponentMeta cMeta = (ComponentMeta) componentMetaDAO.findByPrimaryKey(publicationId, itemId,
                    ItemTypeSelector.COMPONENT);

            if (cMeta != null) { //a componentMeta with the same id exists: remove it and store it again with detached links
                String componentMetaObjectKey = SessionItemStateUtil.buildObjectKey(cMeta);

                // The component row is removed before the binary is stored, and it is written back
                // only after the binary, with its custom meta value and keyword relation ids set
                // to 0 in between.
                componentMetaDAO.remove(publicationId, itemId);
                detachItemMetaLinks(cMeta);
                binaryMetaDAO.store(entity);
                componentMetaDAO.store(cMeta);

                // The component is marked MODIFIED because it was rewritten, while the binary is
                // marked LOADED below in both branches.
                SessionStateUtil.updateSessionState(session, componentMetaObjectKey, SessionItemState.MODIFIED, true);
            } else {
                // store serves both insert and update, so no existence check is made before the
                // binary metadata is stored.
                binaryMetaDAO.store(entity);
            }

            // Session state is set only after every DAO call in the chosen branch has returned; an
            // exception from any of them skips both session updates.
            SessionStateUtil.updateSessionState(session, binaryMetaObjectKey, SessionItemState.LOADED, true);
        } else {
            throw new SessionHandlingException("No session was started for the insert/update request!");
        }
    }

    @Override
    protected void remove(ODataInputElement odataInputElement) throws StorageException, SessionHandlingException,
            ODataStorageException {

        PreviewSession session = SessionManagerFactory.getSessionManager().getCurrentSession();

        if (session != null) {
            try {
                // The binary id from the input element is the item id used for the lookup and the
                // removal.
                int publicationId = ValidatorUtil.getPublicationId(odataInputElement);
                int binaryId = ValidatorUtil.getBinaryId(odataInputElement);

                ItemDAO itemDAO = (ItemDAO) getRightDAO(publicationId, StorageTypeMapping.BINARY_META);

                // A missing record raises ODataStorageException, and the object key is built from
                // the found record before removeBinary deletes it.
                BinaryMeta binaryMeta = itemDAO.findBinaryByPrimaryKey(publicationId, binaryId);
                if (binaryMeta == null) {
                    throw new ODataStorageException("No resource was found for the requested item");
                }

                String binaryMetaObjectKey = SessionItemStateUtil.buildObjectKey(binaryMeta);

                // Unlike store, remove leaves any component record with the same ids untouched and
                // deletes only the binary metadata.
                itemDAO.removeBinary(publicationId, binaryId);
                SessionStateUtil.updateSessionState(session, binaryMetaObjectKey, SessionItemState.REMOVED, false);
            } catch (ODataValidationException e) {
                // Validation failures from the key getters are rethrown as ODataStorageException,
                // keeping the cause and prefixing its message.
                throw new ODataStorageException("The delete url of the request was invalid: " + e.getMessage(), e);
            }
        } else {
            throw new SessionHandlingException("No session was started for the remove request!");
        }
    }

    /**
     * Sets every custom meta value id and every related keyword relation id of the given item meta
     * to 0, changing the objects in its lists in place; empty lists leave it unchanged. store
     * calls it on the component it is about to store again.
     */
    private void detachItemMetaLinks(ItemMeta itemMeta) {

        LOG.debug("Reinitializing the custom meta value id of all custom meta value of the existing item meta.");

        for (CustomMetaValue cmv : itemMeta.getCustomMetaValues()) {
            cmv.setCustomMetaValueId(0);
        }

        LOG.debug("Reinitializing the relation id of all related keywords of the existing item meta.");

        for (RelatedKeyword rk : itemMeta.getRelatedKeywords()) {
            rk.setRelationId(0);
        }
    }
}
