/*
 * A Spring Validator for ComponentPresentationCompound objects that checks the wrapped component
 * presentation. It requires non-blank content and component, template and publication ids of at
 * least 1. When a request input element is present, it also requires the publication, component
 * and template ids in the URL to match. Errors use nested field paths under componentPresentation,
 * so those paths must follow the compound's property structure.
 */
package com.telmerex.webservices.odata.validators;

import com.telmerex.webservices.odata.entityparsers.ComponentPresentationCompound;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.ODataInputElement;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

public class ComponentPresentationValidator implements Validator {

    private final ODataInputElement element;

    public ComponentPresentationValidator() {
        this.element = null;
    }

    public ComponentPresentationValidator(ODataInputElement element) {
        this.element = element;
    }

    @Override
    public boolean supports(Class<?> type) {
        return ComponentPresentationCompound.class.equals(type);
    }

    @Override
    public void validate(Object o, Errors errors) {
        // getComponentPresentation() is dereferenced in every check below, so the wrapped
        // presentation must be non-null.
        ComponentPresentationCompound componentPresentationCompound = (ComponentPresentationCompound) o;

        // The value is read through the Errors object by its nested property path. Empty content
        // is rejected, and so is whitespace-only content such as "  ".
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "componentPresentation.content", "",
                "Content field required.");
        // Each id test rejects values below 1, so 0 and negative ids fail independently and can
        // produce up to three errors.
        if (componentPresentationCompound.getComponentPresentation().getComponentId() < 1) {
            errors.rejectValue("componentPresentation.componentId", "", "Component id must be bigger than 1 integer value.");
        }
        if (componentPresentationCompound.getComponentPresentation().getTemplateId() < 1) {
            errors.rejectValue("componentPresentation.templateId", "", "Template id must be bigger than 1 integer value.");
        }
        if (componentPresentationCompound.getComponentPresentation().getPublicationId() < 1) {
            errors.rejectValue("componentPresentation.publicationId", "", "Publication id must be bigger than 1 integer value.");
        }

        // Each of the three URL comparisons has its own try block, so a ValidatorUtil failure on
        // one id is recorded on that field and the others are still checked.
        if (element != null) {
            try {
                int publicationId = ValidatorUtil.getPublicationId(element);
                if (componentPresentationCompound.getComponentPresentation().getPublicationId() != publicationId) {
                    errors.rejectValue("componentPresentation.publicationId", "", "Publication id of the request url must be equal to the one of the odata entity.");
                }
            } catch (ODataValidationException e) {
                errors.rejectValue("componentPresentation.publicationId", "", e.getMessage());
            }

            try {
                int componentId = ValidatorUtil.getComponentId(element);
                if (componentPresentationCompound.getComponentPresentation().getComponentId() != componentId) {
                    errors.rejectValue("componentPresentation.componentId", "", "Component id of the request url must be equal to the one of the odata entity.");
                }
            } catch (ODataValidationException e) {
                errors.rejectValue("componentPresentation.componentId", "", e.getMessage());
            }

            try {
                // The template id must match as well, so the URL has to name the full key of
                // publication, component and template.
                int templateId = ValidatorUtil.getTemplateId(element);
                if (componentPresentationCompound.getComponentPresentation().getTemplateId() != templateId) {
                    errors.rejectValue("componentPresentation.templateId", "", "Template id of the request url must be equal to the one of the odata entity.");
                }
            } catch (ODataValidationException e) {
                errors.rejectValue("componentPresentation.templateId", "", e.getMessage());
            }
        }
    }
}
