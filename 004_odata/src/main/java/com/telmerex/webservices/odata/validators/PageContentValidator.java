/*
 * Checks a PageContent: the content must be non-blank, and the page and publication ids must be at
 * least 1. With a request element, the publication and page ids parsed from the url must equal the
 * entity's. A mismatch or a parse failure becomes a field error, never an exception, so all
 * problems are gathered in one pass.
 */
package com.telmerex.webservices.odata.validators;

import com.telmerex.storage.PageContent;
import com.telmerex.webservices.odata.entityparsers.ODataEntryPropertyNames;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.ODataInputElement;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

public class PageContentValidator implements Validator
{
	/**
	 * Request url element; it is null after the no-arg constructor, which skips the url
	 * comparison.
	 */
	private final ODataInputElement element;

	public PageContentValidator()
	{
		this.element = null;
	}

	public PageContentValidator( ODataInputElement element )
	{
		this.element = element;
	}

	@Override
	public boolean supports( Class<?> clazz )
	{
		return PageContent.class.equals( clazz );
	}

	@Override
	public void validate( Object target, Errors errors )
	{
		// The cast assumes supports was checked; any other target type throws ClassCastException.
		PageContent pageContent = (PageContent) target;

		// Reads the content property through the Errors object's bound target rather than the cast
		// object, and rejects null, empty and whitespace-only text.
		ValidationUtils.rejectIfEmptyOrWhitespace( errors, "content", "", "Content field required." );

		if ( pageContent.getPageId() < 1 )
		{
			errors.rejectValue(
					ODataEntryPropertyNames.PAGE_ID.getBaseEntityPropertyName(),
					"",
					"Page id must be bigger than 1 integer value."
					);
		}

		if ( pageContent.getPublicationId() < 1 )
		{
			errors.rejectValue(
					ODataEntryPropertyNames.PUBLICATION_ID.getBaseEntityPropertyName(),
					"",
					"Publication id must be bigger than 1 integer value."
					);
		}

		if ( element != null )
		{
			try
			{
				int publicationId = ValidatorUtil.getPublicationId( element );

				if ( pageContent.getPublicationId() != publicationId )
				{
					errors.rejectValue(
							ODataEntryPropertyNames.PUBLICATION_ID.getBaseEntityPropertyName(),
							"",
							"Publication id of the request url must be equal to the one of the odata entity."
							);
				}
			}
			catch ( ODataValidationException e )
			{
				errors.rejectValue(
						ODataEntryPropertyNames.PUBLICATION_ID.getBaseEntityPropertyName(),
						"",
						e.getMessage()
						);
			}

			// A separate try block, so a bad publication id in the url does not stop the page id
			// from being checked too.
			try
			{
				int pageId = ValidatorUtil.getPageId( element );

				if ( pageContent.getPageId() != pageId )
				{
					errors.rejectValue(
							ODataEntryPropertyNames.PAGE_ID.getBaseEntityPropertyName(),
							"",
							"Page id of the request url must be equal to the one of the odata entity."
							);
				}
			}
			catch ( ODataValidationException e )
			{
				errors.rejectValue(
						ODataEntryPropertyNames.PAGE_ID.getBaseEntityPropertyName(),
						"",
						e.getMessage()
						);
			}
		}
	}
}
