/*
 * A Spring Validator for BinaryMeta entities. It requires the item id and publication id to be at
 * least 1 and the binary type to be non-empty. When given a request input element, it also
 * requires the publication and binary ids in the URL to equal the entity's. Errors are collected
 * through rejectValue, and ValidatorUtil failures are reported as messages on the affected field.
 * No variant id is checked here.
 */
package com.telmerex.webservices.odata.validators;

import com.telmerex.storage.BinaryMeta;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.entityparsers.ODataEntryPropertyNames;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.ODataInputElement;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class BinaryMetaValidator implements Validator {

    private final ODataInputElement element;

    public BinaryMetaValidator() {
        this.element = null;
    }

    public BinaryMetaValidator(ODataInputElement element) {
        this.element = element;
    }

    @Override
    public boolean supports(Class<?> type) {
        return BinaryMeta.class.equals(type);
    }

    @Override
    public void validate(Object o, Errors errors) {
        BinaryMeta binaryMeta = (BinaryMeta) o;

        // The item id plays the role of the binary id, which is why the message names BinaryId
        // while the error is attached to ITEM_ID.
        if (binaryMeta.getItemId() < 1) {
            errors.rejectValue(ODataEntryPropertyNames.ITEM_ID.getBaseEntityPropertyName(), "", "BinaryId must be bigger than 1 integer value.");
        }
        if (binaryMeta.getPublicationId() < 1) {
            errors.rejectValue(ODataEntryPropertyNames.PUBLICATION_ID.getBaseEntityPropertyName(), "", "PublicationId must be bigger than 1 integer value.");
        }
        if (StringUtils.isEmpty(binaryMeta.getBinaryType())) {
            errors.rejectValue(ODataEntryPropertyNames.BINARY_TYPE.getBaseEntityPropertyName(), "", "Binary type must be non-empty string value.");
        }

        // Without an input element, only the entity's own values are checked.
        if (element != null) {
            try {
                int publicationId = ValidatorUtil.getPublicationId(element);
                if (binaryMeta.getPublicationId() != publicationId) {
                    errors.rejectValue(ODataEntryPropertyNames.PUBLICATION_ID.getBaseEntityPropertyName(), "", "Publication id of the request url must be equal to the one of the odata entity.");
                }
            } catch (ODataValidationException e) {
                errors.rejectValue(ODataEntryPropertyNames.PUBLICATION_ID.getBaseEntityPropertyName(), "", e.getMessage());
            }

            try {
                int binaryId = ValidatorUtil.getBinaryId(element);
                // The URL's binary id is compared with the entity's item id, and a mismatch is
                // reported on ITEM_ID.
                if (binaryMeta.getItemId() != binaryId) {
                    errors.rejectValue(ODataEntryPropertyNames.ITEM_ID.getBaseEntityPropertyName(), "", "Binary id of the request url must be equal to the one of the odata entity.");
                }
            } catch (ODataValidationException e) {
                errors.rejectValue(ODataEntryPropertyNames.ITEM_ID.getBaseEntityPropertyName(), "", e.getMessage());
            }

        }

    }
}
