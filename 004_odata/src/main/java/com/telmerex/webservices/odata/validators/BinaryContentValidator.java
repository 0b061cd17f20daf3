/*
 * A Spring Validator for BinaryContent entities. It requires the binary and publication ids to be
 * at least 1 and the variant id to be non-empty. When built with a request input element, it also
 * requires the entity's ids to equal those in the request URL. Each failed check is recorded with
 * rejectValue against the mapped property name, so several errors can build up in one pass and
 * nothing is thrown.
 */
package com.telmerex.webservices.odata.validators;

import com.telmerex.storage.BinaryContent;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.entityparsers.BinaryVariantParser;
import com.telmerex.webservices.odata.entityparsers.ODataEntryPropertyNames;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.ODataInputElement;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class BinaryContentValidator implements Validator {
    /**
     * Stays null when the no-arg constructor is used, and that turns off all URL comparisons.
     */
    private ODataInputElement element;

    public BinaryContentValidator() {
        this.element = null;
    }

    public BinaryContentValidator(ODataInputElement element) {
        this.element = element;
    }

    @Override
    public boolean supports(Class<?> aClass) {
        return BinaryContent.class.equals(aClass);
    }

    @Override
    public void validate(Object o, Errors errors) {
        BinaryContent binaryContent = (BinaryContent) o;

        // The test rejects values below 1, so 0 and negative ids fail and 1 is the smallest
        // accepted id.
        if (binaryContent.getBinaryId() < 1) {
            errors.rejectValue(ODataEntryPropertyNames.BINARY_ID.getBaseEntityPropertyName(), "", "Binary id must be bigger than 1 integer value.");
        }
        if (binaryContent.getPublicationId() < 1) {
            errors.rejectValue(ODataEntryPropertyNames.PUBLICATION_ID.getBaseEntityPropertyName(), "", "Publication id must be bigger than 1 integer value.");
        }
        if (StringUtils.isEmpty(binaryContent.getVariantId())) {
            errors.rejectValue(ODataEntryPropertyNames.VARIANT_ID.getBaseEntityPropertyName(), "", "Variant id must be non-empty string value.");
        }

        // The URL checks run only when an input element was supplied. Each check is in its own try
        // block, so a failure reading one id does not stop the others.
        if (element != null) {
            try {
                int publicationId = ValidatorUtil.getPublicationId(element);
                if (binaryContent.getPublicationId() != publicationId) {
                    errors.rejectValue(ODataEntryPropertyNames.PUBLICATION_ID.getBaseEntityPropertyName(), "", "Publication id of the request url must be equal to the one of the odata entity.");
                }
            } catch (ODataValidationException e) {
                // A failure to read the id from the URL is reported on the same field as the
                // mismatch error instead of being passed on.
                errors.rejectValue(ODataEntryPropertyNames.PUBLICATION_ID.getBaseEntityPropertyName(), "", e.getMessage());
            }

            try {
                int binaryId = ValidatorUtil.getBinaryId(element);
                if (binaryContent.getBinaryId() != binaryId) {
                    errors.rejectValue(ODataEntryPropertyNames.BINARY_ID.getBaseEntityPropertyName(), "", "Binary id of the request url must be equal to the one of the odata entity.");
                }
            } catch (ODataValidationException e) {
                errors.rejectValue(ODataEntryPropertyNames.BINARY_ID.getBaseEntityPropertyName(), "", e.getMessage());
            }
            try {
                // The URL variant id is normalized and then decoded before the comparison,
                // matching the chain the resolver uses. A null entity variant id skips the
                // comparison, because the emptiness check above has already reported it.
                String variantId = BinaryVariantParser.decodeVariantId(BinaryVariantParser.normalizeVariantId(ValidatorUtil.getVariantId(element)));
                if (binaryContent.getVariantId() != null && !binaryContent.getVariantId().equals(variantId)) {
                    errors.rejectValue(ODataEntryPropertyNames.VARIANT_ID.getBaseEntityPropertyName(), "", "Variant id of the request url must be equal to the one of the odata entity.");
                }
            } catch (ODataValidationException e) {
                errors.rejectValue(ODataEntryPropertyNames.VARIANT_ID.getBaseEntityPropertyName(), "", e.getMessage());
            }
        }
    }
}
