/*
 * Handles create, update and delete of binary variant records in a preview session, keyed by the
 * publication id, binary id and variant id held in the entity's BinaryVariantId. The base service
 * parses the body with parseEntity, checks it with validate and then calls insert, update or
 * remove. insert and update both go through store, which hands the entity to the DAO's store and
 * marks its object key LOADED, and insert then reads the record back by key. remove looks the
 * record up, deletes it and marks it REMOVED. Every write throws SessionHandlingException when no
 * session is current.
 */
package com.telmerex.webservices.odata;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BinaryVariantDAO;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.SessionItemState;
import com.telmerex.storage.persistence.session.SessionItemStateUtil;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.storage.session.SessionStateUtil;
import com.telmerex.storage.session.model.PreviewSession;
import com.telmerex.webservices.odata.builders.BinaryVariantEntryBuilder;
import com.telmerex.webservices.odata.builders.EntryBuilder;
import com.telmerex.webservices.odata.entityparsers.BinaryVariantParser;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.exceptions.ODataStorageException;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.validation.ValidationFacade;
import com.telmerex.webservices.odata.validators.BinaryVariantValidator;
import com.telmerex.webservices.odata.validators.ValidatorUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides feed and entry processing to insert/update binaryVariants (binary variant) data stored in the session.
 * The class inherits from {@link com.telmerex.webservices.odata.AbstractWritableEntryService}.
 *
 * @see com.telmerex.webservices.odata.AbstractWritableEntryService
 */
public class WritableBinaryVariantsEntryService extends AbstractWritableEntryService<BinaryVariant> {

    private static final Logger LOG = LoggerFactory.getLogger(WritableBinaryVariantsEntryService.class);

    /**
     * Returns the entry builder corresponding to this entry service.
     *
     * @return entry builder. {@link com.telmerex.webservices.odata.builders.EntryBuilder}
     */
    @Override
    protected EntryBuilder getEntryBuilder() {
        return new BinaryVariantEntryBuilder();
    }

    /**
     * Returns odata input element name corresponding to this entry service.
     *
     * @return odata input element name.
     */
    public String getType() {

        return DefaultDataTypeBundle.BINARYVARIANTS.getName();
    }

    @Override
    protected BinaryVariant parseEntity(String binaryVariant, ODataMediaType mediaType) throws ODataParsingException {

        return BinaryVariantParser.parseEntity(binaryVariant, mediaType);
    }

    @Override
    protected void validate(BinaryVariant binaryVariant, ODataInputElement odataInputElement) throws ODataValidationException {

        // The null checks pick the case in this order, so a call with no input element counts as a
        // POST even if the variant is null.
        if (odataInputElement == null) {
            //POST
            ValidationFacade.validate(new BinaryVariantValidator(), binaryVariant);

        } else if (binaryVariant == null) {
            //DELETE does not need resource object.
                ValidatorUtil.getPublicationId(odataInputElement);
                ValidatorUtil.getBinaryId(odataInputElement);
                ValidatorUtil.getVariantId(odataInputElement);

        } else {
            // PUT
                ValidatorUtil.getPublicationId(odataInputElement);
                // The key getters run only for the ODataValidationException they may raise; their
                // values are discarded and read again in remove.
                ValidatorUtil.getBinaryId(odataInputElement);
                ValidatorUtil.getVariantId(odataInputElement);
                ValidationFacade.validate(new BinaryVariantValidator(odataInputElement), binaryVariant);
        }
    }

    @Override
    protected BinaryVariant insert(BinaryVariant entity) throws StorageException, SessionHandlingException,
            ODataStorageException {

        // The key is read from the nested BinaryVariantId, not from the variant itself. It is used
        // after store to return the record as the DAO now holds it.
        int publicationId = entity.getBinaryVariantId().getPublicationId();
        int binaryId = entity.getBinaryVariantId().getBinaryId();
        String variantId = entity.getBinaryVariantId().getVariantId();

        store(entity);

        BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO) getRightDAO(publicationId,
                StorageTypeMapping.BINARY_VARIANT);

        return binaryVariantDAO.findByPrimaryKey(publicationId, binaryId, variantId);
    }

    @Override
    protected void update(BinaryVariant binaryVariant) throws StorageException, SessionHandlingException,
            ODataStorageException {

        store(binaryVariant);
    }

    /**
     * store does not check whether the record exists; the DAO's store gets the entity for both
     * insert and update, unlike the content service, which chooses between create and update.
     */
    private void store(BinaryVariant entity) throws StorageException, SessionHandlingException, ODataStorageException {

        PreviewSession session = SessionManagerFactory.getSessionManager().getCurrentSession();

        if (session != null) {
            // get the object key for the updated binary variant
            String binaryVariantObjectKey = SessionItemStateUtil.buildObjectKey(entity);
            // The publication id from the nested key picks which DAO getRightDAO returns, so the
            // write goes to the DAO mapped for that publication.
            BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO) getRightDAO(entity.getBinaryVariantId()
                    .getPublicationId(), StorageTypeMapping.BINARY_VARIANT);

            binaryVariantDAO.store(entity);
            // The entry is marked LOADED with false here, where the content and metadata services
            // pass true, and only after the DAO store has returned.
            SessionStateUtil.updateSessionState(session, binaryVariantObjectKey, SessionItemState.LOADED, false);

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
                // Key parts come from the input element; an ODataValidationException from these
                // getters is caught below and rethrown as ODataStorageException.
                int publicationId = ValidatorUtil.getPublicationId(odataInputElement);
                int binaryId = ValidatorUtil.getBinaryId(odataInputElement);
                String variantId = ValidatorUtil.getVariantId(odataInputElement);

                BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO) getRightDAO(publicationId,
                        StorageTypeMapping.BINARY_VARIANT);
                BinaryVariant binaryVariant = binaryVariantDAO.findByPrimaryKey(publicationId, binaryId, variantId);

                // A missing record is reported before anything is deleted or the session is
                // touched.
                if (binaryVariant == null) {
                    throw new ODataStorageException("No resource was found for the requested item");
                }

                // The object key is built from the found record rather than the path values,
                // before the DAO removes it.
                String binaryVariantObjectKey = SessionItemStateUtil.buildObjectKey(binaryVariant);

                binaryVariantDAO.remove(publicationId, binaryId, variantId);
                SessionStateUtil.updateSessionState(session, binaryVariantObjectKey, SessionItemState.REMOVED, false);
            } catch (ODataValidationException e) {
                // The cause is kept and its message is appended after a fixed prefix.
                throw new ODataStorageException("The delete url of the request was invalid: " + e.getMessage(), e);
            }
        } else {

            // Without a current session nothing is read or removed.
            throw new SessionHandlingException("No session was started for the remove request!");
        }
    }

}
