/*
 * Supplies the page-specific pieces that WritableItemMetasEntryService uses for page metadata
 * writes: PageMetaParser for input, PageEntryBuilder for output, the PAGE item selector, a
 * PAGE_META DAO for each publication, and a PageMetaValidator.
 */
package com.telmerex.webservices.odata;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.webservices.odata.builders.EntryBuilder;
import com.telmerex.webservices.odata.builders.PageEntryBuilder;
import com.telmerex.webservices.odata.entityparsers.PageMetaParser;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.validators.PageMetaValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.Validator;

public class WritablePageMetasEntryService extends WritableItemMetasEntryService<PageMeta> {
   private static final Logger LOG = LoggerFactory.getLogger(WritablePageMetasEntryService.class);

   public WritablePageMetasEntryService() {
   }

   public String getType() {
      return DefaultDataTypeBundle.PAGES.getName();
   }

   protected PageMeta parseEntity(String entityData, ODataMediaType mediaType) throws ODataParsingException {
      return PageMetaParser.parseEntity(entityData, mediaType);
   }

   protected EntryBuilder getEntryBuilder() {
      return new PageEntryBuilder();
   }

   protected ItemTypeSelector getItemTypeSelector() {
      return ItemTypeSelector.PAGE;
   }

   /**
    * The DAO is resolved for each publication id under the PAGE_META mapping, the same mapping the
    * page content service uses to look up metadata.
    */
   protected ItemDAO getSpecificDAO(int publicationId) throws StorageException {
      return (ItemDAO)this.getRightDAO(publicationId, StorageTypeMapping.PAGE_META);
   }

   protected Validator getValidator(ODataInputElement element) {
      // With no element (a create), the validator checks the entity alone. Otherwise it is built
      // with the element so the entity can be checked against it.
      return element == null ? new PageMetaValidator() : new PageMetaValidator(element);
   }

   protected int getItemType() {
      // A fixed item type code for this service, matching the selector returned by
      // getItemTypeSelector.
      return 64;
   }
}
