/*
 * Handles create, update and delete of binary content records in a preview session, keyed by
 * publication id, binary id and variant id. The base service turns the request body into a
 * BinaryContent with parseEntity and checks it with validate. It then calls insert, update or
 * remove. insert and update share store, which gets the DAO for the publication, creates or
 * updates the row and marks its object key LOADED in the current session. remove deletes the row
 * and marks it REMOVED, and every write path throws SessionHandlingException when there is no
 * current session.
 */
package com.telmerex.webservices.odata;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.BinaryContent;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BinaryContentDAO;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.SessionItemState;
import com.telmerex.storage.persistence.session.SessionItemStateUtil;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.storage.session.SessionStateUtil;
import com.telmerex.storage.session.model.PreviewSession;
import com.telmerex.webservices.odata.builders.BinaryContentEntryBuilder;
import com.telmerex.webservices.odata.builders.EntryBuilder;
import com.telmerex.webservices.odata.entityparsers.BinaryContentParser;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.exceptions.ODataStorageException;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.validation.ValidationFacade;
import com.telmerex.webservices.odata.validators.BinaryContentValidator;
import com.telmerex.webservices.odata.validators.ValidatorUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides feed and entry processing to insert/update binaryContent data stored in the session.
 * The class inherits from {@link com.telmerex.webservices.odata.AbstractWritableEntryService}.
 *
 * @see com.telmerex.webservices.odata.AbstractWritableEntryService
 */
public class WritableBinaryContentsEntryService extends AbstractWritableEntryService<BinaryContent> {

    private static final Logger LOG = LoggerFactory.getLogger(WritableBinaryContentsEntryService.class);

    /**
     * Returns the entry builder corresponding to this entry service.
     *
     * @return entry builder. {@link com.telmerex.webservices.odata.builders.EntryBuilder}
     */
    @Override
    protected EntryBuilder getEntryBuilder() {

        return new BinaryContentEntryBuilder();
    }

    /**
     * Returns odata input element name corresponding to this entry service.
     *
     * @return odata input element name.
     */
    public String getType() {
        // Unlike the other binary services, the type name here is a literal rather than an entry
        // of DefaultDataTypeBundle.
        return "BinaryContents";
    }

    @Override
    protected BinaryContent parseEntity(String binaryContent, ODataMediaType mediaType) throws ODataParsingException {

        return BinaryContentParser.parseEntity(binaryContent, mediaType);
    }

    @Override
    protected void validate(BinaryContent entity, ODataInputElement odataInputElement) throws ODataValidationException {

        // The null checks run in this order, so a call with no input element is treated as a POST
        // even when the entity is null, and the validator is then handed null.
        if (odataInputElement == null) {
            //POST
            ValidationFacade.validate(new BinaryContentValidator(), entity);

        } else if (entity == null) {
            //DELETE
                ValidatorUtil.getPublicationId(odataInputElement);
                ValidatorUtil.getBinaryId(odataInputElement);
                ValidatorUtil.getVariantId(odataInputElement);

        } else {
            //PUT
                ValidatorUtil.getPublicationId(odataInputElement);
                // The three key getters run only for the ODataValidationException they may raise;
                // their values are discarded, and remove reads them again from the input element.
                ValidatorUtil.getBinaryId(odataInputElement);
                ValidatorUtil.getVariantId(odataInputElement);
                ValidationFacade.validate(new BinaryContentValidator(odataInputElement), entity);
        }
    }

    @Override
    protected BinaryContent insert(BinaryContent entity) throws StorageException, SessionHandlingException,
            ODataStorageException {

        // The key parts are taken from the entity so the row can be read back after store; the
        // caller gets that fresh copy from the DAO, not the object it passed in.
        int publicationId = entity.getPublicationId();
        int binaryId = entity.getBinaryId();
        String variantId = entity.getVariantId();

        store(entity);

        // The DAO for this publication is asked for again here because store looks up its own and
        // does not return it.
        BinaryContentDAO binaryContentDAO = (BinaryContentDAO) getRightDAO(publicationId,
                StorageTypeMapping.BINARY_CONTENT);

        return binaryContentDAO.findByPrimaryKey(publicationId, binaryId, variantId);
    }

    @Override
    protected void update(BinaryContent entity) throws StorageException, SessionHandlingException,
            ODataStorageException {

        // Unlike insert, update does not read the row back after storing it.
        store(entity);
    }

    private void store(BinaryContent entity) throws SessionHandlingException, StorageException {

        // The session is fetched from the shared session manager on each call, so store works on
        // whichever preview session is current at that moment.
        PreviewSession session = SessionManagerFactory.getSessionManager().getCurrentSession();

        if (session != null) {
            // get the object key for the changed binaryContent
            int publicationId = entity.getPublicationId();
            int binaryId = entity.getBinaryId();
            String variantId = entity.getVariantId();

            BinaryContentDAO binaryContentDAO = (BinaryContentDAO) getRightDAO(publicationId, StorageTypeMapping.BINARY_CONTENT);
            // A lookup by the full key decides between create and update, so the same method
            // serves POST and PUT, and a PUT for a row that does not exist creates it.
            BinaryContent binaryContent = binaryContentDAO.findByPrimaryKey(publicationId, binaryId, variantId);
            String binaryContentObjectKey = SessionItemStateUtil.buildObjectKey(entity);

            if (binaryContent == null) {
                binaryContentDAO.create(entity, "");

            } else {
                // When the row exists, its stored content replaces whatever content the request
                // carried, so an update writes the other fields and keeps the stored binary data.
                entity.setContent(binaryContent.getContent());
                binaryContentDAO.update(entity, "", "");
            }

            // The session entry is set only after the DAO write has returned; if create or update
            // throws, the session state is left as it was.
            SessionStateUtil.updateSessionState(session, binaryContentObjectKey, SessionItemState.LOADED, true);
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
                // Key parts come from the input element here; an ODataValidationException from
                // these getters is rethrown below as ODataStorageException with a prefixed
                // message.
                int publicationId = ValidatorUtil.getPublicationId(odataInputElement);
                int binaryId = ValidatorUtil.getBinaryId(odataInputElement);
                String variantId = ValidatorUtil.getVariantId(odataInputElement);

                BinaryContentDAO binaryContentDAO = (BinaryContentDAO) getRightDAO(publicationId, StorageTypeMapping.BINARY_CONTENT);
                BinaryContent binaryContent = binaryContentDAO.findByPrimaryKey(publicationId, binaryId, variantId);

                // A missing row is reported before any delete or session change happens.
                if (binaryContent == null) {
                    throw new ODataStorageException("No resource was found for the requested item");
                }

                // The object key is built from the row that was found rather than from the path
                // values, and before remove deletes that row.
                String binaryContentObjectKey = SessionItemStateUtil.buildObjectKey(binaryContent);

                binaryContentDAO.remove(publicationId, binaryId, variantId, "");

                // REMOVED is set with false, where store passes true together with LOADED.
                SessionStateUtil.updateSessionState(session, binaryContentObjectKey, SessionItemState.REMOVED, false);
            } catch (ODataValidationException e) {
                throw new ODataStorageException("The delete url of the request was invalid: " + e.getMessage(), e);
            }
        } else {
            throw new SessionHandlingException("No session was started for the remove request!");
        }
    }
}
