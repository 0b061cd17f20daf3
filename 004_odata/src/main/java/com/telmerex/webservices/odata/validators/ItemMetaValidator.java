/*
 * Holds the validation shared by ItemMeta subtypes. validate checks the common fields, then passes
 * the typed object to validateSpecificProperties for subclass rules, and then, if a request
 * element was given, compares the publication and item ids from the request url with the entity's.
 * Each failure is added to Errors and never thrown. This class does not implement supports, so
 * each subclass supplies it, and the unchecked cast to T relies on supports restricting targets to
 * that subtype.
 */
package com.telmerex.webservices.odata.validators;

import com.telmerex.storage.ItemMeta;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.entityparsers.ODataEntryPropertyNames;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.ODataInputElement;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public abstract class ItemMetaValidator<T extends ItemMeta> implements Validator
{

	/**
	 * Request url element for the id comparison; it is null after the no-arg constructor, which
	 * skips that whole block.
	 */
	private final ODataInputElement element;

	protected ItemMetaValidator()
	{
		this.element = null;
	}

	protected ItemMetaValidator( ODataInputElement element )
	{
		this.element = element;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void validate( Object target, Errors errors )
	{
		// At run time this cast checks only against ItemMeta. An object of another ItemMeta
		// subtype passes here and fails only when the subclass's validateSpecificProperties
		// receives it.
		T itemMeta = (T) target;

		if ( itemMeta.getItemId() < 1 )
		{
			errors.rejectValue(
					ODataEntryPropertyNames.ITEM_ID.getBaseEntityPropertyName(),
					"",
					"Item id must be bigger than 1 integer value."
					);
		}

		if ( itemMeta.getPublicationId() < 1 )
		{
			errors.rejectValue(
					ODataEntryPropertyNames.PUBLICATION_ID.getBaseEntityPropertyName(),
					"",
					"Publication id must be bigger than 1 integer value."
					);
		}

		if ( StringUtils.isEmpty( itemMeta.getTitle() ) )
		{
			errors.rejectValue(
					ODataEntryPropertyNames.TITLE.getBaseEntityPropertyName(),
					"",
					"Title must be not a non-empty string."
					);
		}

		// The author rule reads the trustee property and rejects only null, so an empty value
		// passes.
		if ( itemMeta.getTrustee() == null )
		{
			errors.rejectValue(
					ODataEntryPropertyNames.AUTHOR.getBaseEntityPropertyName(),
					"",
					"Author must be a not null string."
					);
		}

		if ( itemMeta.getInitialPublishDate() == null )
		{
			errors.rejectValue(
					ODataEntryPropertyNames.INITIAL_PUBLISH_DATE.getBaseEntityPropertyName(),
					"",
					"InitialPublicationDate must not be null."
					);
		}

		if ( itemMeta.getModificationDate() == null )
		{
			errors.rejectValue(
					ODataEntryPropertyNames.MODIFICATION_DATE.getBaseEntityPropertyName(),
					"",
					"ModificationDate must not be null."
					);
		}

		// Runs after the common checks and before the url comparison, so subclass errors are
		// recorded between those two groups.
		validateSpecificProperties( itemMeta, errors );

		if ( element != null )
		{
			try
			{
				int publicationId = ValidatorUtil.getPublicationId( element );

				if ( itemMeta.getPublicationId() != publicationId )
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
			// A separate try block means that a failure reading the publication id does not hide
			// item id problems; both can be reported.
			try
			{
				int itemId = ValidatorUtil.getItemId( element );
				if ( itemMeta.getItemId() != itemId )
				{
					errors.rejectValue(
							ODataEntryPropertyNames.ITEM_ID.getBaseEntityPropertyName(),
							"",
							"Item id of the request url must be equal to the one of the odata entity."
							);
				}
			}
			catch ( ODataValidationException e )
			{
				errors.rejectValue(
						ODataEntryPropertyNames.ITEM_ID.getBaseEntityPropertyName(),
						"",
						e.getMessage()
						);
			}
		}
	}

	protected abstract void validateSpecificProperties( T itemMeta, Errors errors );

}
