package com.telmerex.webservices.odata;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.BinaryContent;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BinaryContentDAO;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.SessionItemState;
import com.telmerex.storage.persistence.session.SessionItemStateUtil;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.storage.session.SessionStateUtil;
import com.telmerex.storage.session.model.PreviewSession;
import com.telmerex.storage.session.model.PreviewSessionItem;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.extension.WebserviceExtensionType;
import com.telmerex.webservices.extension.ODataWritableStreamEntryService;
import com.telmerex.webservices.odata.builders.BinaryContentEntryBuilder;
import com.telmerex.webservices.odata.builders.EntryBuilder;
import com.telmerex.webservices.odata.entityparsers.BinaryVariantParser;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.exceptions.ODataException;
import com.telmerex.webservices.odata.exceptions.ODataStorageException;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.validation.ValidationFacade;
import com.telmerex.webservices.odata.validators.BinaryContentValidator;
import com.telmerex.webservices.odata.validators.ValidatorUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inserts and updates BinaryContent entities from stream data in the context of a preview session.
 */
public class WritableStreamBinaryContentsEntryService implements ODataWritableStreamEntryService {

   /**
    * Unlike the other writable services, this one receives the raw bytes. Identifiers come only
    * from the URL element, never from a parsed body.
    */
   private static final Logger LOG = LoggerFactory.getLogger(WritableStreamBinaryContentsEntryService.class);

   @Override
   public WebserviceExtensionType getExtensionType() {
      return WebserviceExtensionType.WritableStreamService;
   }

   @Override
   public String getExtensionName() {
      return getType();
   }

   @Override
   public String getType() {
      return "BinaryContents";
   }

    /**
     * Validates the entity and/or the identifiers of the input element.
     */
    protected void validate(BinaryContent entity, ODataInputElement element) throws ODataValidationException {
       if (element == null) { //when creating
          ValidationFacade.validate(new BinaryContentValidator(), entity);
       } else if (entity == null) { //when deleting
          ValidatorUtil.getPublicationId(element);
          ValidatorUtil.getBinaryId(element);
          ValidatorUtil.getVariantId(element);
       } else { //when updating
          ValidatorUtil.getPublicationId(element);
          ValidatorUtil.getBinaryId(element);
          ValidatorUtil.getVariantId(element);
          ValidationFacade.validate(new BinaryContentValidator(element), entity);
       }
    }

    /**
     * Inserts an entity into the storage in the clause of a Session with a specific id, object metadata and
     * BLOB data.
     *
     * @param element        input element holding the identifiers of the entity to be created
     * @param qualifiedQuery base URL used for building the response
     * @param data           BLOB data, as a byte array
     * @param contentType    media type of the response
     * @return The {@link ODataEntry} representation of the retrieved member of the collection of entities
     * @throws ODataException
     */
    public ODataEntry insert(ODataInputElement element, String qualifiedQuery, byte[] data, ODataMediaType contentType) throws ODataException {
       // Insert always passes a non-null element and entity, so validate takes the update branch.
       // That branch checks the URL identifiers and runs BinaryContentValidator bound to the
       // element.
       BinaryContent returnedEntity = null;
       try {
          PreviewSession previewSession = SessionManagerFactory.getSessionManager().getCurrentSession();

          if (previewSession == null) {
             throw new ODataStorageException("Unable to read session data: No session was started for the insert request!");
          }

          BinaryContent binaryContent = parseEntity(element, data);

          //Validate content received in URL
          validate(binaryContent, element);

          BinaryContentDAO bcDAO = (BinaryContentDAO) StorageManagerFactory.getDAO(binaryContent.getPublicationId(), StorageTypeMapping.BINARY_CONTENT);
          BinaryContent itemInDb = bcDAO.findByPrimaryKey(binaryContent.getPublicationId(), binaryContent.getBinaryId(), binaryContent.getVariantId());

          if (itemInDb == null) { //Entity does not exist yet
             returnedEntity = insertInSession(binaryContent, bcDAO, previewSession);
          } else { //entity already exists
             String objectKey = SessionItemStateUtil.buildObjectKey(itemInDb);
             PreviewSessionItem sessionItem = SessionManagerFactory.getSessionManager().getSessionItem(previewSession, objectKey);
             SessionItemState itemState = SessionItemState.valueOf(sessionItem.getPreviewSessionState());
             // An existing row may be inserted again only if this session has it as REMOVED or
             // NONE. Any other state must go through update or delete instead.
             if (itemState == SessionItemState.REMOVED || itemState == SessionItemState.NONE) {
                //it can be reinserted if it was removed from the session or is not yet in the session
                returnedEntity = insertInSession(binaryContent, bcDAO, previewSession);
             } else {
                throw new ODataStorageException("The entity to insert in the database is already there!!! Cannot reinsert but only update or delete!");
             }
          }

          // The response is built from the row read back after creation, not from the parsed
          // input.
          return buildResponse(returnedEntity, qualifiedQuery, contentType);
       } catch (StorageException e) {
          throw new ODataStorageException("Storage not available: " + e.getMessage(), e);
       } catch (FeedBuildingException e) {
          throw new ODataStorageException("Could not build final result answer: " + e.getMessage(), e);
       } catch (SessionHandlingException e) {
          throw new ODataStorageException("Unable to read session data!");
       }
    }

    /**
     * Helper method inserting the current BinaryContent during the insert operation
     * and storing it in the clause of a current Session.
     *
     * @param binaryContent binaryContent of the current entity
     * @param bcDAO         bcDAO of the current entity
     * @param previewSession   previewSession of the current entity
     * @return inserted binaryContent into the clause of a  current session
     * @throws StorageException
     * @throws SessionHandlingException
     */
    private BinaryContent insertInSession(BinaryContent binaryContent, BinaryContentDAO bcDAO, PreviewSession previewSession) throws StorageException, SessionHandlingException {
       LOG.debug("Inserting BinaryContent that it is " + (binaryContent.getContent() != null ? binaryContent.getContent().length : 0) + " bytes long!");

       // The key is built before create, from the identifiers the caller supplied.
       String objectKey = SessionItemStateUtil.buildObjectKey(binaryContent);

       // The publication id is captured before create and set back after it. This ensures the read
       // below uses the caller's id even if create alters the object.
       int pubId = binaryContent.getPublicationId();
       bcDAO.create(binaryContent, "");
       binaryContent.setPublicationId(pubId);
       SessionStateUtil.updateSessionState(previewSession, objectKey, SessionItemState.LOADED, true);
       // Returns the row as stored, which may differ from the input.
       return bcDAO.findByPrimaryKey(binaryContent.getPublicationId(), binaryContent.getBinaryId(), binaryContent.getVariantId());
    }

    /**
     * Updates an existing entity in the storage in the clause of the current Session.
     */
    public void update(ODataInputElement element, byte[] data, ODataMediaType mediaType) throws ODataException {
       try {
          PreviewSession previewSession = SessionManagerFactory.getSessionManager().getCurrentSession();

          if (previewSession == null) {
             throw new ODataStorageException("Unable to update session data: No session was started for the update request!");
          }

          BinaryContent binaryContent = parseEntity(element, data);

          //Validate content received in URL
          validate(binaryContent, element);

          BinaryContentDAO bcDAO = (BinaryContentDAO) StorageManagerFactory.getDAO(binaryContent.getPublicationId(), StorageTypeMapping.BINARY_CONTENT);
          BinaryContent itemInDb = bcDAO.findByPrimaryKey(binaryContent.getPublicationId(), binaryContent.getBinaryId(), binaryContent.getVariantId());

          // Update requires an existing row. A row the session marks REMOVED is treated as not
          // found.
          if (itemInDb == null) { //Entity does not exist yet
             throw new ODataStorageException("No resource was found for the requested item");
          } else { //entity already exists
             String objectKey = SessionItemStateUtil.buildObjectKey(itemInDb);
             PreviewSessionItem sessionItem = SessionManagerFactory.getSessionManager().getSessionItem(previewSession, objectKey);
             SessionItemState itemState = SessionItemState.valueOf(sessionItem.getPreviewSessionState());
             if (itemState == SessionItemState.REMOVED) {
                //file was marked as deleted in session, so it cannot be modified since it actually does not exists
                throw new ODataStorageException("No resource was found for the requested item");
             } else {
                // Any state other than REMOVED, including NONE, is updated and then marked
                // MODIFIED.
                bcDAO.update(binaryContent, "", "");
                SessionStateUtil.updateSessionState(previewSession, objectKey, SessionItemState.MODIFIED, true);
             }
          }

       } catch (StorageException e) {
          throw new ODataStorageException("Storage not available: " + e.getMessage(), e);
       } catch (SessionHandlingException e) {
          throw new ODataStorageException("Unable to update session data: " + e.getMessage(), e);
       }
    }

    /**
     * Builds a new BinaryContent entity from the identifiers of the input element and the given data
     *
     * @param element the input element holding the identifiers
     * @param entity  the BLOB data
     * @return an object containing the parsed data
     * @throws ODataValidationException if the identifiers are missing or invalid
     */
    private BinaryContent parseEntity(ODataInputElement element, byte[] entity) throws ODataValidationException {
       // Example: PublicationId "12", BinaryId "7" and VariantId "thumb" give BinaryContent(12, 7,
       // "thumb", data).
       BinaryContent bc = null;

       String binaryId = element.getIdentifier("BinaryId");
       String variantId = element.getIdentifier("VariantId");
       // The variant id is normalized and decoded before the emptiness check, so the check applies
       // to the decoded value.
       variantId = BinaryVariantParser.normalizeVariantId(variantId);
       variantId = BinaryVariantParser.decodeVariantId(variantId);
       String publicationId = element.getIdentifier("PublicationId");
       if (!StringUtils.isNotEmpty(binaryId) || !StringUtils.isNotEmpty(variantId) || !StringUtils.isNotEmpty(publicationId)) {
          throw new ODataValidationException("The input data identifier was invalid!");
       }

       try {
          // A non-numeric or out-of-int-range id, such as "99999999999", throws
          // NumberFormatException. It is reported as the same validation error as a missing id.
          int pubId = Integer.parseInt(publicationId);
          int binId = Integer.parseInt(binaryId);
          // Quotation marks are stripped only after the emptiness check.
          variantId = StringUtils.removeQuotations(variantId); //no quotation marks in the object
          bc = new BinaryContent(pubId, binId, variantId, entity);
       } catch (NumberFormatException nfe) {
          throw new ODataValidationException("The input data identifier was invalid!");
       }

       return bc;
    }

    /**
     * Helper method builds and returns the entry build response when items are inserted/updated.
     *
     * @param entity        entity of the item that is build
     * @param qualifiedQuery qualifiedQuery of the current entity
     * @param contentType   media type of the response
     * @return the response entry after inserting/updating the item.
     * @throws com.telmerex.webservices.odata.exceptions.FeedBuildingException
     */
    protected ODataEntry buildResponse(BaseEntity entity, String qualifiedQuery, ODataMediaType contentType) throws FeedBuildingException {
       EntryBuilder resultBuilder = getEntryBuilder();
       resultBuilder.setBaseURL(qualifiedQuery);
       resultBuilder.addEntity(entity);
       ODataEntry responseEntry = resultBuilder.constructEntry(true);

       // Any type other than JSON, including a null contentType, gets application/xml content.
       if (!ODataMediaType.APPLICATION_JSON.equals(contentType)) {
          responseEntry.getContent().setType("application/xml");
       }
       return responseEntry;
    }

    /**
     * A new builder per call, because each one holds the base URL and entity of a single response.
     */
    public EntryBuilder getEntryBuilder(){
       return new BinaryContentEntryBuilder();
    }
}
