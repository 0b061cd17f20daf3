/*
 * A validator for ComponentMeta. It fills ItemMetaValidator's validateSpecificProperties hook with
 * a schema id rule, and supports accepts only ComponentMeta.
 */
package com.telmerex.webservices.odata.validators;

import com.telmerex.storage.ComponentMeta;
import com.telmerex.webservices.odata.input.ODataInputElement;

import org.springframework.validation.Errors;

public class ComponentMetaValidator extends ItemMetaValidator<ComponentMeta> {

    public ComponentMetaValidator() {
    }

    public ComponentMetaValidator(ODataInputElement element) {
        super(element);
    }

    @Override
    public boolean supports(Class<?> type) {
        return ComponentMeta.class.equals(type);
    }

    @Override
    protected void validateSpecificProperties(ComponentMeta itemMeta, Errors errors) {
        // Schema ids below 1 are rejected on the literal path "schemaId" rather than on a mapped
        // property name.
        if (itemMeta.getSchemaId() < 1) {
            errors.rejectValue("schemaId", "", "Schema id must be bigger than 1 integer value.");
        }
    }


}
