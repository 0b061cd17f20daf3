/*
 * Adds page-specific rules to the shared ItemMeta checks: the template id must be at least 1 and
 * the url must be non-empty. The base class runs these rules between its common field checks and
 * its request url comparison.
 */
package com.telmerex.webservices.odata.validators;

import com.telmerex.storage.PageMeta;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.entityparsers.ODataEntryPropertyNames;
import com.telmerex.webservices.odata.input.ODataInputElement;

import org.springframework.validation.Errors;

public class PageMetaValidator extends ItemMetaValidator<PageMeta>
{

	public PageMetaValidator()
	{
		super();
	}

	public PageMetaValidator( ODataInputElement element )
	{
		super( element );
	}

	@Override
	public boolean supports( Class<?> clazz )
	{
		// Only exact PageMeta passes, because equals is used rather than isAssignableFrom, so
		// subclasses of PageMeta are not supported.
		return PageMeta.class.equals( clazz );
	}

	@Override
	protected void validateSpecificProperties( PageMeta itemMeta, Errors errors )
	{
		if ( itemMeta.getTemplateId() < 1 )
		{
			errors.rejectValue(
					ODataEntryPropertyNames.TEMPLATE_ID.getBaseEntityPropertyName(),
					"",
					"Template id must be bigger than 1 integer value."
					);
		}

		if ( StringUtils.isEmpty( itemMeta.getUrl() ) )
		{
			errors.rejectValue(
					ODataEntryPropertyNames.URL.getBaseEntityPropertyName(),
					"",
					"Page url must be not a non-empty string."
					);
		}
	}
}
