/*
 * Supplies the component-specific pieces that WritableItemMetasEntryService needs to write
 * component metadata: the type name, the body parser, the entry builder, the item type selector
 * and number, the DAO for a publication and the validator. The write flow itself is in the parent
 * class; these methods only return the matching objects and constants.
 */
package com.telmerex.webservices.odata;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.webservices.odata.builders.ComponentEntryBuilder;
import com.telmerex.webservices.odata.builders.EntryBuilder;
import com.telmerex.webservices.odata.entityparsers.ComponentMetaParser;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.validators.ComponentMetaValidator;

import org.springframework.validation.Validator;

/**
 * Provides feed and entry processing to insert/update component meta data stored in the session.
 * The class inherits from {@link com.telmerex.webservices.odata.WritableItemMetasEntryService}.
 *
 * @see com.telmerex.webservices.odata.WritableItemMetasEntryService
 */
public class WritableComponentMetasEntryService extends WritableItemMetasEntryService<ComponentMeta> {

    /**
     * Returns odata input element name corresponding to this entry service.
     *
     * @return odata input element name.
     */
    public String getType() {
        return DefaultDataTypeBundle.COMPONENTS.getName();
    }

    @Override
    protected ComponentMeta parseEntity(String component, ODataMediaType mediaType) throws ODataParsingException {

        return ComponentMetaParser.parseEntity(component, mediaType);
    }

    @Override
    protected EntryBuilder getEntryBuilder() {

        return new ComponentEntryBuilder();
    }

    @Override
    protected ItemTypeSelector getItemTypeSelector() {

        return ItemTypeSelector.COMPONENT;
    }

    @Override
    protected ItemDAO getSpecificDAO(int publicationId) throws StorageException {

        // The DAO is picked per publication with the COMPONENT_META mapping, the same mapping the
        // binary metadata service uses to find a component record with matching ids.
        return (ItemDAO) getRightDAO(publicationId, StorageTypeMapping.COMPONENT_META);
    }

    @Override
    protected Validator getValidator(ODataInputElement odataInputElement) {

        // A null input element marks a POST and gets the validator built without it; any other
        // element, PUT or otherwise, is passed into the validator.
        if (odataInputElement == null) {
            //POST
            return new ComponentMetaValidator();
        }

        return new ComponentMetaValidator(odataInputElement);
    }

    @Override
    protected int getItemType() {

        // item type of components
        return 16;
    }

}
