/*
 * A Spring Validator for BinaryVariant entities. It checks the three parts of the composite id
 * (binary id and publication id at least 1, variant id non-empty) and requires binaryType, path
 * and description to be non-empty. When a request input element is present, it compares the
 * composite id parts with the URL identifiers. Every id-related error, including ValidatorUtil
 * failures, is attached to the single BINARY_VARIANT_ID field rather than to separate fields.
 */
package com.telmerex.webservices.odata.validators;

import com.telmerex.storage.BinaryVariant;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.entityparsers.BinaryVariantParser;
import com.telmerex.webservices.odata.entityparsers.ODataEntryPropertyNames;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.ODataInputElement;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class BinaryVariantValidator implements Validator {

    /**
     * A null value means validation ignores the request URL entirely.
     */
    private final ODataInputElement element;

    @Override
    public boolean supports(Class<?> type) {
        return BinaryVariant.class.equals(type);
    }

    public BinaryVariantValidator() {
        this.element = null;
    }

    public BinaryVariantValidator(ODataInputElement element) {
        this.element = element;
    }

    @Override
    public void validate(Object o, Errors errors) {
        // getBinaryVariantId() is dereferenced without a check, so the composite id object must be
        // set before validate is called.
        BinaryVariant binaryVariant = (BinaryVariant) o;

        // Validate Id
        if (binaryVariant.getBinaryVariantId().getBinaryId() < 1) {
            // Values below 1 are rejected, so 1 is the smallest binary id that passes.
            errors.rejectValue(ODataEntryPropertyNames.BINARY_VARIANT_ID.getBaseEntityPropertyName(), "", "BinaryId must be bigger than 1 integer value.");
        }
        if (binaryVariant.getBinaryVariantId().getPublicationId() < 1) {
            errors.rejectValue(ODataEntryPropertyNames.BINARY_VARIANT_ID.getBaseEntityPropertyName(), "", "PublicationId must be bigger than 1 integer value.");
        }

        if (StringUtils.isEmpty(binaryVariant.getBinaryVariantId().getVariantId())) {
            errors.rejectValue(ODataEntryPropertyNames.BINARY_VARIANT_ID.getBaseEntityPropertyName(), "", "VariantId must be non-empty string value.");
        }

        // Validate all other property values
        if (StringUtils.isEmpty(binaryVariant.getBinaryType())) {
            // The remaining fields are checked one by one, so an entity missing all three strings
            // collects three separate errors.
            errors.rejectValue(ODataEntryPropertyNames.BINARY_TYPE.getBaseEntityPropertyName(), "", "Binary type must be non-empty string value.");
        }

        if (StringUtils.isEmpty(binaryVariant.getPath())) {
            errors.rejectValue(ODataEntryPropertyNames.PATH.getBaseEntityPropertyName(), "", "Path must be non-empty string value.");
        }

        if (StringUtils.isEmpty(binaryVariant.getDescription())) {
            errors.rejectValue(ODataEntryPropertyNames.DESCRIPTION.getBaseEntityPropertyName(), "", "Description must be non-empty string value.");
        }

        // The publication, binary and variant comparisons each catch their own exception, so all
        // three are attempted.
        if (element != null) {
            try {
                int publicationId = ValidatorUtil.getPublicationId(element);
                if (binaryVariant.getBinaryVariantId().getPublicationId() != publicationId) {
                    errors.rejectValue(ODataEntryPropertyNames.BINARY_VARIANT_ID.getBaseEntityPropertyName(), "", "Publication id of the request url must be equal to the one of the odata entity.");
                }
            } catch (ODataValidationException e) {
                errors.rejectValue(ODataEntryPropertyNames.BINARY_VARIANT_ID.getBaseEntityPropertyName(), "", e.getMessage());
            }

            try {
                int binaryId = ValidatorUtil.getBinaryId(element);
                if (binaryVariant.getBinaryVariantId().getBinaryId() != binaryId) {
                    errors.rejectValue(ODataEntryPropertyNames.BINARY_VARIANT_ID.getBaseEntityPropertyName(), "", "Binary id of the request url must be equal to the one of the odata entity.");
                }
            } catch (ODataValidationException e) {
                errors.rejectValue(ODataEntryPropertyNames.BINARY_VARIANT_ID.getBaseEntityPropertyName(), "", e.getMessage());
            }

            try {
                // Unlike BinaryContentValidator, a null result from the decode chain is also
                // tolerated here and adds no mismatch error.
                String variantId = BinaryVariantParser.decodeVariantId(BinaryVariantParser.normalizeVariantId(ValidatorUtil.getVariantId(element)));
                // Only compare when both variant ids are present.
                if (binaryVariant.getBinaryVariantId().getVariantId() != null && variantId != null) {
                    if (!binaryVariant.getBinaryVariantId().getVariantId().equals(variantId)) {
                        errors.rejectValue(ODataEntryPropertyNames.BINARY_VARIANT_ID.getBaseEntityPropertyName(), "", "Variant id of the request url must be equal to the one of the odata entity.");
                    }
                }
            } catch (ODataValidationException e) {
                errors.rejectValue(ODataEntryPropertyNames.BINARY_VARIANT_ID.getBaseEntityPropertyName(), "", e.getMessage());
            }
        }
    }
}
