/*
 * Runs the write operations of an OData endpoint as fixed pipelines over hooks that a subclass
 * supplies. Insert parses the request data, validates it, stores it and builds a response entry.
 * Update parses the data, validates it against the addressed element and stores it. Delete
 * validates only the addressed element and removes it. Each pipeline catches the checked failures
 * of its steps and rethrows them as OData exception types, with a message prefix that names the
 * stage that failed.
 */
package com.telmerex.webservices.odata;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.webservices.extension.ODataWritableEntryService;
import com.telmerex.webservices.extension.WebserviceExtensionType;
import com.telmerex.webservices.odata.builders.EntryBuilder;
import com.telmerex.webservices.odata.exceptions.FeedBuildingException;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.exceptions.ODataStorageException;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.model.ODataEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractWritableEntryService<T extends BaseEntity> extends RelationHandler implements ODataWritableEntryService {    
    private static final Logger LOG = LoggerFactory.getLogger(AbstractWritableEntryService.class);
    
    public AbstractWritableEntryService() {
        super();
    }
    
    @Override
    public WebserviceExtensionType getExtensionType() {
        return WebserviceExtensionType.WritableService;
    }

    @Override
    public String getExtensionName() {
        // The extension name reuses the value of getType(), so the two always match.
        return getType();
    }

    @Override
    public ODataEntry insert(ODataInputElement element, String baseURL, String data, ODataMediaType mediaType) throws ODataStorageException, ODataParsingException, ODataValidationException {
        LOG.debug("Inserting entity into webservice endpoint.");
        T parsedEntity = null;
        try {
            parsedEntity = parseEntity(data, mediaType);
                    
            // Insert passes a null element to validate, so every validate implementation must
            // accept a null element together with a non-null entity.
            validate(parsedEntity, null);

            // The response is built from the entity that the insert hook returns, not from the
            // parsed one, so a subclass may return a different or updated instance.
            parsedEntity = insert(parsedEntity);                
                            
            return buildResponse(parsedEntity, baseURL, mediaType);
        } catch (ODataParsingException ex) {
            throw new ODataParsingException("The input data could not be parsed: " + ex.getMessage(), ex);
        } catch (ODataValidationException ex) {
            throw new ODataValidationException("The input data was invalid: " + ex.getMessage(), ex);
        } catch (StorageException ex) {
            throw new ODataStorageException("Storage not available: " + ex.getMessage(), ex);
        } catch (SessionHandlingException ex) {
            throw new ODataStorageException("Unable to read session data: " + ex.getMessage(), ex);
        } catch (FeedBuildingException ex) {
            // A failure while building the response is reported as a storage error, although the
            // insert hook has already run by this point.
            throw new ODataStorageException("Could not build final result answer: " + ex.getMessage(), ex);
        }
    }
    
    @Override
    public void update(ODataInputElement element, String data, ODataMediaType mediaType) throws ODataStorageException, ODataParsingException, ODataValidationException {
        LOG.debug("Updating entity from webservice endpoint.");
        T parsedEntity = null;
        try {
            parsedEntity = parseEntity(data, mediaType);

            // Update is the only pipeline that gives validate both the parsed entity and the
            // addressed element.
            validate(parsedEntity, element);
            
            // The update hook returns nothing, so the caller gets no entry back after a successful
            // update.
            update(parsedEntity);
        } catch (ODataParsingException ex) {
            throw new ODataParsingException("The input data could not be parsed: " + ex.getMessage(), ex);
        } catch (ODataValidationException ex) {
            throw new ODataValidationException("The input data was invalid: " + ex.getMessage(), ex);
        } catch (StorageException ex) {
            throw new ODataStorageException("Storage not available: " + ex.getMessage(), ex);
        } catch (SessionHandlingException ex) {
            throw new ODataStorageException("Unable to update session data: " + ex.getMessage(), ex);
        }
    }
    
    @Override
    public void delete(ODataInputElement element) throws ODataStorageException, ODataValidationException {
        LOG.debug("Deleting entity from webservice endpoint.");
        try {
            // Delete takes no request data, so validate receives a null entity here and can only
            // check the element.
            validate(null, element);
            
            remove(element);                    
        } catch (ODataValidationException ex) {
            throw new ODataValidationException("The delete url of the request was invalid: " + ex.getMessage(), ex);
        } catch (StorageException ex) {
            throw new ODataStorageException("Storage not available: " + ex.getMessage(), ex);
        } catch (SessionHandlingException ex) {
            throw new ODataStorageException("Unable to update session data: " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Delegates to DAOUtil, which returns a DAO bound to the current thread's transaction when one
     * is active, and a plain DAO otherwise.
     */
    protected static BaseDAO getRightDAO(int publicationId, StorageTypeMapping storageType) throws StorageException {
        return DAOUtil.getRightDAO(publicationId, storageType);
    }

    protected ODataEntry buildResponse(T entity, String baseURL, ODataMediaType mediaType) throws FeedBuildingException {
        EntryBuilder resultBuilder = getEntryBuilder();
        resultBuilder.setBaseURL(baseURL);
        resultBuilder.addEntity(entity);
        ODataEntry responseEntry = resultBuilder.constructEntry(true);
        
        // Any media type other than JSON, including null, gets its content type set to
        // application/xml; equals is called on the constant, so a null mediaType does not throw.
        if (!ODataMediaType.APPLICATION_JSON.equals(mediaType)) {
            responseEntry.getContent().setType("application/xml");
        }
        
        return responseEntry;         
    }    

    /**
     * Turns the raw request string into the entity type for the given media type; it is the first
     * step of both insert and update.
     */
    protected abstract T parseEntity(String data, ODataMediaType mediaType) throws ODataParsingException;
    
    /**
     * Called with (entity, null) on insert, (entity, element) on update and (null, element) on
     * delete.
     */
    protected abstract void validate(T parsedEntity, ODataInputElement element) throws ODataValidationException;
    
    /**
     * Storage hooks may throw StorageException or SessionHandlingException, which the pipelines
     * rewrap as ODataStorageException.
     */
    protected abstract T insert(T parsedEntity) throws StorageException, SessionHandlingException, ODataStorageException;
    
    protected abstract void update(T parsedEntity) throws StorageException, SessionHandlingException, ODataStorageException;
    
    protected abstract void remove(ODataInputElement element) throws StorageException, SessionHandlingException, ODataStorageException;

    /**
     * buildResponse calls this once per insert, then sets the base URL and adds the entity on the
     * builder it returns.
     */
    protected abstract EntryBuilder getEntryBuilder();    
}
