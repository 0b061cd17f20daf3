/*
 * Reads identifiers from the request url element and returns them as validated values for the
 * validators. Each public getter names an ODataEntryPropertyNames property and an error message.
 * Integer ids go through getIntId, which parses them with getIntIdentifier and rejects negatives,
 * and the variant id goes through getStringId. Every failure surfaces as ODataValidationException
 * carrying that message; the validators catch it and record it as a field error.
 */
package com.telmerex.webservices.odata.validators;

import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.entityparsers.ODataEntryPropertyNames;
import com.telmerex.webservices.odata.exceptions.ODataValidationException;
import com.telmerex.webservices.odata.input.ODataInputElement;

public class ValidatorUtil
{

	public static int getPublicationId( ODataInputElement element ) throws ODataValidationException
	{
		return getIntId(
				element,
				ODataEntryPropertyNames.PUBLICATION_ID.getName(),
				"PublicationId id of the request url must be non-negative integer value."
				);
	}

	public static int getItemId( ODataInputElement element ) throws ODataValidationException
	{
		return getIntId(
				element,
				ODataEntryPropertyNames.ITEM_ID.getName(),
				"ItemId id of the request url must be non-negative integer value."
				);
	}

	public static int getPageId( ODataInputElement element ) throws ODataValidationException
	{
		return getIntId(
				element,
				ODataEntryPropertyNames.PAGE_ID.getName(),
				"PageId id of the request url must be non-negative integer value."
				);
	}

	public static int getComponentId( ODataInputElement element ) throws ODataValidationException
	{
		return getIntId(
				element,
				ODataEntryPropertyNames.COMPONENT_ID.getName(),
				"ComponentId id of the request url must be non-negative integer value."
				);
	}

	public static int getTemplateId( ODataInputElement element ) throws ODataValidationException
	{
		return getIntId(
				element,
				ODataEntryPropertyNames.TEMPLATE_ID.getName(),
				"TemplateId id of the request url must be non-negative integer value."
				);
	}

	public static int getId( ODataInputElement element ) throws ODataValidationException
	{
		return getIntId(
				element,
				ODataEntryPropertyNames.ID.getName(),
				"Id id of the request url must be non-negative integer value."
				);
	}

	public static int getBinaryId( ODataInputElement element ) throws ODataValidationException
	{
		return getIntId(
				element,
				ODataEntryPropertyNames.BINARY_ID.getName(),
				"Binary id of the request url must be non-negative integer value."
				);
	}

	/**
	 * This is the only getter that returns a String, so the variant id is not parsed as a number;
	 * it only has to be non-empty.
	 */
	public static String getVariantId( ODataInputElement element ) throws ODataValidationException
	{
		return getStringId(
				element,
				ODataEntryPropertyNames.VARIANT_ID.getName(),
				"Variant id of the request url must not be empty."
				);
	}

	/**
	 * Reads the same ID property as getId; only the error message is keyword-specific.
	 */
	public static int getKeywordId( ODataInputElement element ) throws ODataValidationException
	{
		return getIntId(
				element,
				ODataEntryPropertyNames.ID.getName(),
				"Keyword id of the request url must be non-negative integer value."
				);
	}

	public static int getTaxonomyId( ODataInputElement element ) throws ODataValidationException
	{
		return getIntId(
				element,
				ODataEntryPropertyNames.TAXONOMY_ID.getName(),
				"TaxonomyId id of the request url must be non-negative integer value."
				);
	}

	private static String getStringId( ODataInputElement element, String strProperty, String errorMessage ) throws ODataValidationException
	{
		// The identifier goes through removeQuotations before the emptiness check, and that
		// processed value is what gets returned.
		String strId = StringUtils.removeQuotations( element.getIdentifier( strProperty ) );

		if ( StringUtils.isEmpty( strId ) )
		{
			throw new ODataValidationException( errorMessage );
		}
		else
		{
			return strId;
		}
	}

	private static int getIntId( ODataInputElement element, String intProperty, String errorMessage ) throws ODataValidationException
	{
		// Zero is accepted; only negatives fail. Example: "0" returns 0, while "-3" parses to -3
		// and throws with the caller's message.
		int intId = getIntIdentifier( element, intProperty );

		if ( intId < 0 )
		{
			throw new ODataValidationException( errorMessage );
		}
		else
		{
			return intId;
		}
	}

	/**
	 * Package-private, and without the sign check that getIntId adds. A parse failure is rethrown
	 * with the property name and the original exception as its cause; for example, "abc" for
	 * PublicationId produces a message naming that property.
	 */
	static int getIntIdentifier( ODataInputElement element, String idField ) throws ODataValidationException
	{
		String intString = element.getIdentifier( idField );

		try
		{
			// Integer.parseInt throws NumberFormatException for text outside int range, for
			// surrounding spaces and for a decimal point, and each case becomes an
			// ODataValidationException below.
			return Integer.parseInt( intString );
		}
		catch ( NumberFormatException e )
		{
			throw new ODataValidationException( "Could not parse '" + idField + "' from request url! " + e.getMessage(), e );
		}
	}

}
