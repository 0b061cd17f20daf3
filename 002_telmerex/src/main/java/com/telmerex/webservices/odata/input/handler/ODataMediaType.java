package com.telmerex.webservices.odata.input.handler;

import com.telmerex.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Known content types, matched against a header by substring.
 */
public class ODataMediaType
{

	private String contentType;

	public static ODataMediaType APPLICATION_ATOM_XML = new ODataMediaType( "application/atom+xml" );

	public static ODataMediaType APPLICATION_JSON = new ODataMediaType( "application/json" );

	public static ODataMediaType MULTIPART_MIXED = new ODataMediaType( "multipart/mixed" );

	public static ODataMediaType APPLICATION_HTTP = new ODataMediaType( "application/http" );

	public static ODataMediaType IMAGE = new ODataMediaType( "image/*" );

	private static List<ODataMediaType> REGISTERED_CONTENT_TYPES = new ArrayList<ODataMediaType>();

	static
	{
		registerContentType( APPLICATION_ATOM_XML );
		registerContentType( APPLICATION_JSON );
		registerContentType( APPLICATION_HTTP );
		registerContentType( MULTIPART_MIXED );
		registerContentType( IMAGE );
	}

	private ODataMediaType( String contentType )
	{
		this.contentType = contentType;
	}

	public String getContentType()
	{
		return contentType;
	}

	/**
	 * Types registered here are matched only after all types registered earlier.
	 */
	public static ODataMediaType registerContentType( String contentType )
	{
		final ODataMediaType type = new ODataMediaType( contentType );
		registerContentType( type);
		return type;
	}

	private static void registerContentType( ODataMediaType mediaType )
	{
		REGISTERED_CONTENT_TYPES.add(mediaType);
	}

	/**
	 * A null, empty or unmatched header falls back to Atom XML.
	 */
	public static ODataMediaType getMediaTypeWithDefault( String header )
	{
		final ODataMediaType mediaType = getMediaType( header );
		if ( mediaType != null )
		{
			return mediaType;
		}
		return APPLICATION_ATOM_XML;
	}

	public static ODataMediaType getMediaType( String header )
	{
		if ( !StringUtils.isEmpty( header ) )
		{
			for( ODataMediaType registeredType : REGISTERED_CONTENT_TYPES )
			{
				if ( header.contains( registeredType.getContentType() ) )
				{
					return registeredType;
				}
			}
		}
		return null;
	}

	/**
	 * This overloads rather than overrides Object.equals. It is used only when the argument's
	 * static type is ODataMediaType, and it compares content types only.
	 */
	public boolean equals(ODataMediaType mediaType )
	{
		return  this.getContentType().equals( mediaType.getContentType());
	}

	@Override
	public String toString()
	{
		return this.getContentType();
	}

}
