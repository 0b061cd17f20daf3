/*
 * Runs a Spring Validator on an object and turns any reported errors into one
 * ODataValidationException. validate collects the errors in a BindException named after the
 * object's class. constructErrorMessage joins the default messages of all global and field errors
 * with a comma and space, e.g. "name is required, age is negative".
 */
package com.telmerex.webservices.odata.validation;

import com.telmerex.webservices.odata.exceptions.ODataValidationException;

import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.validation.ObjectError;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

public class ValidationFacade {

	public static void validate(Validator validator, Object obj) throws ODataValidationException {
        BindException errors =  new BindException(obj, obj.getClass().getName());
	    ValidationUtils.invokeValidator(validator, obj, errors);
	    if (errors.hasErrors()){
			throw new ODataValidationException(constructErrorMessage(errors));
	    }
	}
	
	private static String constructErrorMessage(Errors errors){
		StringBuilder errorMessage = new StringBuilder();
		boolean firstError = true;
		
		for (ObjectError error : errors.getAllErrors()){
			if (!firstError){
				errorMessage.append(", ");
			} else {
				firstError = false;
			}
			
			errorMessage.append(error.getDefaultMessage());
		}
		
		return errorMessage.toString();
	}

}
