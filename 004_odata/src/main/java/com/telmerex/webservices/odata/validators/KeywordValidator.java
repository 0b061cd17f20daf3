/*
 * Validates a Keyword. The ids must be at least 1, the name and key must be non-empty, left, right
 * and depth must be non-negative, and the item type must be one of two allowed codes. Field names
 * are passed as literal strings, not property-name constants. With a request element, the
 * publication, keyword and taxonomy ids from the url are each compared with the entity inside
 * their own try block, so each mismatch or parse failure is recorded independently.
 */
package com.telmerex.webservices.odata.validators;

import com.telmerex.storage.Keyword;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.ODataInputElement;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class KeywordValidator implements Validator
{
	private final ODataInputElement element;

	public KeywordValidator()
	{
		this.element = null;
	}

	public KeywordValidator( ODataInputElement element )
	{
		this.element = element;
	}

	@Override
	public boolean supports( Class<?> clazz )
	{
		return Keyword.class.equals( clazz );
	}

	@Override
	public void validate( Object target, Errors errors )
	{
		// The cast assumes supports was checked first; a non-Keyword target throws
		// ClassCastException.
		Keyword keyword = (Keyword) target;

		if ( keyword.getId() < 1 )
		{
			errors.rejectValue( "Id", "", "KeywordId must be bigger than 1 integer value." );
		}

		if ( keyword.getPublicationId() < 1 )
		{
			errors.rejectValue( "PublicationId", "", "PublicationId must be bigger than 1 integer value." );
		}

		if ( keyword.getTaxonomyId() < 1 )
		{
			errors.rejectValue( "TaxonomyId", "", "TaxonomyId must be bigger than 1 integer value." );
		}

		if ( StringUtils.isEmpty( keyword.getName() ) )
		{
			errors.rejectValue( "Name", "", "Title must be non-negative integer value." );
		}

		if ( StringUtils.isEmpty( keyword.getKey() ) )
		{
			errors.rejectValue( "Key", "", "Key must be a not empty string value." );
		}

		// Left, right and depth get only a lower bound of zero; no relation between left and right
		// is checked here.
		if ( keyword.getLeft() < 0 )
		{
			errors.rejectValue( "Left", "", "Left must be non-negative integer value." );
		}

		if ( keyword.getRight() < 0 )
		{
			errors.rejectValue( "Right", "", "Right must be non-negative integer value." );
		}

		if ( keyword.getDepth() < 0 )
		{
			errors.rejectValue( "Depth", "", "Depth must be non-negative integer value." );
		}

		// 512 is a Category, 1024 a Keyword
		if ( keyword.getItemType() != 512
				&& keyword.getItemType() != 1024 )
		{
			errors.rejectValue( "ItemType", "", "ItemType must be eiher 512 (Category) or 1024 (Keyword)." );
		}
		// This block is skipped entirely when the validator was built with the no-arg constructor.
		if ( element != null )
		{
			try
			{
				int publicationId = ValidatorUtil.getPublicationId( element );

				if ( keyword.getPublicationId() != publicationId )
				{
					errors.rejectValue(
							"PublicationId",
							"",
							"Publication id of the request url must be equal to the one of the odata entity."
							);
				}

			}
			catch ( ODataValidationException e )
			{
				errors.rejectValue( "PublicationId", "", e.getMessage() );
			}

			try
			{
				// getKeywordId reads the same ID url property as getId; only its error message
				// differs.
				int keywordId = ValidatorUtil.getKeywordId( element );

				if ( keyword.getId() != keywordId )
				{
					errors.rejectValue(
							"Id",
							"",
							"Keyword id of the request url must be equal to the one of the odata entity."
							);
				}

			}
			catch ( ODataValidationException e )
			{
				errors.rejectValue( "Id", "", e.getMessage() );
			}

			try
			{
				int taxonomyId = ValidatorUtil.getTaxonomyId( element );

				if ( keyword.getTaxonomyId() != taxonomyId )
				{
					errors.rejectValue(
							"TaxonomyId",
							"",
							"Taxonomy Id of the request url must be equal to the one of the odata entity."
							);
				}

			}
			catch ( ODataValidationException e )
			{
				errors.rejectValue( "TaxonomyId", "", e.getMessage() );
			}

		}

	}
}
