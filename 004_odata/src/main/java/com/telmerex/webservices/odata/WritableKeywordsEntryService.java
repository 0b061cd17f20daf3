/*
 * Serves write requests for the keywords entity set. Parsing goes to KeywordParser according to
 * the media type, and responses come from a fresh KeywordEntryBuilder. The validate, update and
 * remove hooks have empty bodies. insert hands back the parsed entity without any storage call, so
 * a keyword write builds its response from the request data alone.
 */
package com.telmerex.webservices.odata;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.Keyword;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.webservices.odata.builders.EntryBuilder;
import com.telmerex.webservices.odata.builders.KeywordEntryBuilder;
import com.telmerex.webservices.odata.entityparsers.KeywordParser;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.exceptions.ODataStorageException;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WritableKeywordsEntryService extends AbstractWritableEntryService<Keyword> {
    private static final Logger LOG = LoggerFactory.getLogger(WritableKeywordsEntryService.class);

    public WritableKeywordsEntryService() {
    }

    public String getType() {
        // The set name comes from the KEYWORDS entry of DefaultDataTypeBundle, not from a literal,
        // so it stays in step with that bundle.
        return DefaultDataTypeBundle.KEYWORDS.getName();
    }

    protected Keyword parseEntity(String entityData, ODataMediaType mediaType) throws ODataParsingException {
        return KeywordParser.parseEntity(entityData, mediaType);
    }

    protected void validate(Keyword entity, ODataInputElement element) throws ODataValidationException {
    }

    protected EntryBuilder getEntryBuilder() {
        // A new builder is created on every call, so no builder state carries over from one
        // response to the next.
        return new KeywordEntryBuilder();
    }

    /**
     * Returns the same object it receives, with no DAO or session involved, so any identifiers in
     * the response are exactly those parsed from the request.
     */
    protected Keyword insert(Keyword entity) throws StorageException, SessionHandlingException, ODataStorageException {
        return entity;
    }

    protected void update(Keyword entity) throws StorageException, SessionHandlingException, ODataStorageException {
    }

    protected void remove(ODataInputElement element) throws StorageException, SessionHandlingException, ODataStorageException {
    }
}
