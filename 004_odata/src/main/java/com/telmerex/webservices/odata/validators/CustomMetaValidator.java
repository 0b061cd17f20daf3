/*
 * Checks a CustomMetaValue and records every failed rule as a field error in Spring's Errors, so
 * one call can report several problems at once instead of stopping at the first. The ids, key name
 * and item type are range-checked first. Then the date, float and string values are examined:
 * exactly one of them must be set. When the validator was built with a request element, the id
 * parsed from the request url must also equal the entity's customMetaValueId, and a parse failure
 * is recorded as an error on that field rather than thrown.
 */
package com.telmerex.webservices.odata.validators;

import com.telmerex.storage.CustomMetaValue;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.entityparsers.ODataEntryPropertyNames;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.ODataInputElement;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class CustomMetaValidator implements Validator
{
	/**
	 * Request url element that the entity's id is compared with; it is null after the no-arg
	 * constructor, which turns that comparison off.
	 */
	private final ODataInputElement element;

	public CustomMetaValidator()
	{
		this.element = null;
	}

	public CustomMetaValidator( ODataInputElement element )
	{
		this.element = element;
	}

	@Override
	public boolean supports( Class<?> clazz )
	{
		return CustomMetaValue.class.equals( clazz );
	}

	@Override
	public void validate( Object target, Errors errors )
	{
		// The cast assumes callers checked supports first; any other target type throws
		// ClassCastException here.
		CustomMetaValue customMeta = (CustomMetaValue) target;

		// Zero passes this check, while the other ids below must be at least 1.
		if ( customMeta.getCustomMetaValueId() < 0 )
		{
			errors.rejectValue(
					ODataEntryPropertyNames.CUSTOM_META_VALUE_ID.getBaseEntityPropertyName(),
					"",
					"customMetaValueId must be positive integer value."
					);
		}

		if ( customMeta.getPublicationId() < 1 )
		{
			errors.rejectValue(
					ODataEntryPropertyNames.PUBLICATION_ID.getBaseEntityPropertyName(),
					"",
					"PublicationId must be bigger than 1 integer value."
					);
		}

		if ( customMeta.getItemId() < 1 )
		{
			errors.rejectValue(
					ODataEntryPropertyNames.ITEM_ID.getBaseEntityPropertyName(),
					"",
					"ItemId must be bigger than 1 integer value."
					);
		}

		if ( StringUtils.isEmpty( customMeta.getKeyName() ) )
		{
			errors.rejectValue(
					ODataEntryPropertyNames.KEY_NAME.getBaseEntityPropertyName(),
					"",
					"KeyName must be non-empty string value."
					);
		}

		if ( customMeta.getItemType() < 1 )
		{
			errors.rejectValue( ODataEntryPropertyNames.ITEM_TYPE.getBaseEntityPropertyName(), "", "ItemType must be bigger than 1 integer value." );
		}

		// Records whether an earlier value type was already set, so a second one is reported as a
		// conflict. Example: a date and a non-empty string both set gives one error on
		// stringValue; nothing set at all gives only the missing-value error.
		boolean hasValue = false;

		if ( customMeta.getDateValue() != null )
		{
			hasValue = true;
		}

		// A float counts as a value whenever it is set, zero and negative floats included.
		if ( customMeta.getFloatValue() != null )
		{
			if ( !hasValue )
			{
				hasValue = true;
			}
			else
			{
				errors.rejectValue( "floatValue", "", "A CustomMeta cannot have multiple values of different types." );
			}
		}

		// An empty string counts as unset, so an entity with a date and an empty string is
		// accepted.
		if ( StringUtils.isNotEmpty( customMeta.getStringValue() ) )
		{
			if ( !hasValue )
			{
				hasValue = true;
			}
			else
			{
				errors.rejectValue( "stringValue", "", "A CustomMeta cannot have multiple values of different types." );
			}
		}

		if ( !hasValue )
		{
			errors.rejectValue( "stringValue", "", "stringValue must be a non-empty string or any of the other values should be filled in." );
		}

		if ( element != null )
		{
			try
			{
				// getId reads the generic ID property of the url and throws for a value that
				// cannot be parsed or is negative.
				int id = ValidatorUtil.getId( element );
				if ( customMeta.getCustomMetaValueId() != id )
				{
					errors.rejectValue(
							"customMetaValueId",
							"",
							"customMetaValueId of the request url must be equal to the one of the odata entity."
							);
				}
			}
			catch ( ODataValidationException e )
			{
				errors.rejectValue(
						ODataEntryPropertyNames.CUSTOM_META_VALUE_ID.getBaseEntityPropertyName(),
						"",
						e.getMessage()
						);
			}
		}
	}
}
