/*
 * Handles page content writes inside the current preview session. Creates and updates both go
 * through store. store checks whether content already exists under the PAGE DAO and applies TCDL
 * transformations when page metadata is found. It then creates or updates the row and marks the
 * content key and its mapped reference key LOADED in the session. remove deletes the stored row
 * and marks the same two keys REMOVED. Every write path throws SessionHandlingException when no
 * current session exists.
 */
package com.telmerex.webservices.odata;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.data.CharacterData;
import com.telmerex.storage.PageContent;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.storage.dao.PageDAO;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.SessionItemState;
import com.telmerex.storage.persistence.session.SessionItemStateUtil;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.storage.session.SessionStateUtil;
import com.telmerex.storage.session.model.PreviewSession;
import com.telmerex.tcdl.TCDLTransformerException;
import com.telmerex.webservices.odata.builders.EntryBuilder;
import com.telmerex.webservices.odata.builders.PageContentEntryBuilder;
import com.telmerex.webservices.odata.entityparsers.PageContentParser;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.exceptions.ODataStorageException;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.validation.ValidationFacade;
import com.telmerex.webservices.odata.validators.PageContentValidator;
import com.telmerex.webservices.odata.validators.ValidatorUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WritablePageContentsEntryService extends AbstractWritableEntryService<PageContent> {
   private static final Logger LOG = LoggerFactory.getLogger(WritablePageContentsEntryService.class);

   public WritablePageContentsEntryService() {
   }

   public String getType() {
      return DefaultDataTypeBundle.PAGECONTENTS.getName();
   }

   protected PageContent parseEntity(String entityData, ODataMediaType mediaType) throws ODataParsingException {
      return PageContentParser.parseEntity(entityData, mediaType);
   }

   /**
    * Which checks run depends on which argument is null. With no element (a create), only the
    * entity is validated. With no entity (a delete), only the publication and page identifiers in
    * the element are checked. With both (an update), the identifiers are checked first, then the
    * entity is validated against the element. The ValidatorUtil results are discarded; the calls
    * are there so a bad identifier raises ODataValidationException.
    */
   protected void validate(PageContent entity, ODataInputElement element) throws ODataValidationException {
      if (element == null) {
         ValidationFacade.validate(new PageContentValidator(), entity);
      } else if (entity == null) {
         ValidatorUtil.getPublicationId(element);
         ValidatorUtil.getPageId(element);
      } else {
         ValidatorUtil.getPublicationId(element);
         ValidatorUtil.getPageId(element);
         ValidationFacade.validate(new PageContentValidator(element), entity);
      }

   }

   protected EntryBuilder getEntryBuilder() {
      return new PageContentEntryBuilder();
   }

   /**
    * After store, the row is read back by publication and page id, so the returned entity reflects
    * what the DAO actually holds, including any transformation.
    */
   protected PageContent insert(PageContent entity) throws StorageException, SessionHandlingException, ODataStorageException {
      this.store(entity);
      PageDAO dao = (PageDAO)this.getRightDAO(entity.getPublicationId(), StorageTypeMapping.PAGE);
      PageContent pageContent = MapperFactory.mapPageContentReference(dao.findByPrimaryKey(entity.getPublicationId(), entity.getPageId()));
      return pageContent;
   }

   protected void update(PageContent entity) throws StorageException, SessionHandlingException, ODataStorageException {
      this.store(entity);
   }

   /**
    * The session check comes before any lookup, so nothing is deleted when no session is open.
    */
   protected void remove(ODataInputElement element) throws StorageException, SessionHandlingException, ODataStorageException {
      try {
         PreviewSession previewSession = SessionManagerFactory.getSessionManager().getCurrentSession();
         if (previewSession == null) {
            throw new SessionHandlingException("No session was started for the insert request!");
         } else {
            int pubId = ValidatorUtil.getPublicationId(element);
            int pageId = ValidatorUtil.getPageId(element);
            PageDAO dao = (PageDAO)this.getRightDAO(pubId, StorageTypeMapping.PAGE);
            CharacterData theResource = dao.findByPrimaryKey(pubId, pageId);
            // An absent row is reported as ODataStorageException rather than treated as a
            // successful delete.
            if (theResource == null) {
               throw new ODataStorageException("No resource was found for the requested item");
            } else {
               dao.remove(pubId, pageId, "");
               // Both session keys are built from the row read before removal, because it can no
               // longer be fetched afterwards. They are recorded as REMOVED with storageExists
               // false.
               String objKey = SessionItemStateUtil.buildObjectKey(theResource);
               String fileObjectKey = SessionItemStateUtil.buildObjectKey(MapperFactory.mapPageContentReference(theResource));
               updateSessionState(previewSession, objKey, fileObjectKey, SessionItemState.REMOVED, false);
            }
         }
      } catch (ODataValidationException e) {
         // Identifier errors from the delete URL are rewrapped, so callers of remove only see the
         // storage and session exception types it declares.
         throw new ODataStorageException("The delete url of the request was invalid: " + e.getMessage(), e);
      }
   }

   /**
    * Transformation needs the page's PageMeta, looked up through the PAGE_META DAO with the PAGE
    * selector. When no meta is found, the content is left as it is and only a warning is logged.
    * Transformer and configuration failures both surface as ODataStorageException, with the cause
    * kept.
    */
   protected static void transformPageContent(PageContent pageContent) throws ODataStorageException, StorageException {
      ItemDAO itemDao = (ItemDAO)getRightDAO(pageContent.getPublicationId(), StorageTypeMapping.PAGE_META);
      PageMeta meta = (PageMeta)itemDao.findByPrimaryKey(pageContent.getPublicationId(), pageContent.getPageId(), ItemTypeSelector.PAGE, false);
      if (meta != null) {
         LOG.debug("Got Page Meta for the Page. Can get filename and apply transformations.");

         try {
            TransformerUtil.transformPageContent(pageContent, meta);
         } catch (TCDLTransformerException e) {
            throw new ODataStorageException("The input data could not be transformed: " + e.getMessage(), e);
         } catch (ConfigurationException e) {
            throw new ODataStorageException("The input data could not be transformed: " + e.getMessage(), e);
         }
      } else {
         LOG.warn("Couldn't find Page Meta so no transformations applied!");
      }

   }

   /**
    * The object key is updated before the file key. If the first update throws, the second is
    * never applied.
    */
   private static void updateSessionState(PreviewSession previewSession, String objKey, String fileObjectKey, SessionItemState state, boolean storageExists) throws SessionHandlingException {
      SessionStateUtil.updateSessionState(previewSession, objKey, state, storageExists);
      SessionStateUtil.updateSessionState(previewSession, fileObjectKey, state, storageExists);
   }

   private static String getItemURI(int pubId, int pageId) {
      return "tcm:" + pubId + "-" + pageId + "-" + 64;
   }

   /**
    * The existing row is looked up before transformation, and that lookup alone decides between
    * create and update. Both branches map pageContent the same way and differ only in the DAO
    * call. In both cases the session keys end up LOADED with storageExists true.
    */
   public void store(PageContent pageContent) throws StorageException, SessionHandlingException, ODataStorageException {
      PreviewSession previewSession = SessionManagerFactory.getSessionManager().getCurrentSession();
      if (previewSession != null) {
         PageDAO dao = (PageDAO)this.getRightDAO(pageContent.getPublicationId(), StorageTypeMapping.PAGE);
         CharacterData content = dao.findByPrimaryKey(pageContent.getPublicationId(), pageContent.getPageId());
         // Runs before the mapping, so whatever TransformerUtil applies to pageContent is what
         // gets persisted.
         transformPageContent(pageContent);
         if (content == null) {
            content = MapperFactory.mapPageContentReference(pageContent);
            dao.create(content, "");
         } else {
            content = MapperFactory.mapPageContentReference(pageContent);
            dao.update(content, "", "");
         }

         // The keys are built from the mapped content just written, not from the incoming entity.
         String objKey = SessionItemStateUtil.buildObjectKey(content);
         String fileObjectKey = SessionItemStateUtil.buildObjectKey(MapperFactory.mapPageContentReference(content));
         updateSessionState(previewSession, objKey, fileObjectKey, SessionItemState.LOADED, true);
      } else {
         throw new SessionHandlingException("No session was started for the insert request!");
      }
   }
}
