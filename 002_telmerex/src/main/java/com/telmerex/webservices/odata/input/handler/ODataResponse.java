/*
 * Carries one response: its text or binary body, its media type, a status code, a location and an
 * entity id. Each constructor sets at most one kind of body, so the other stays null. The status
 * defaults to 200 unless a setter changes it. The static methods give the name and value of the
 * version header.
 */
package com.telmerex.webservices.odata.input.handler;

public class ODataResponse
{

	private String responseContent;

	private byte[] responseBinaryContent;

	private ODataMediaType mediaType;

	private String entityId;

	/**
	 * The status is 200 until `setStatusCode` is called.
	 */
	private int statusCode = 200;

	private String location;

	public ODataResponse( String responseContent, ODataMediaType mediaType )
	{
		this.responseContent = responseContent;
		this.mediaType = mediaType;
	}

	public ODataResponse( byte[] responseBinaryContent, ODataMediaType mediaType )
	{
		this.responseBinaryContent = responseBinaryContent;
		this.mediaType = mediaType;
	}

	/**
	 * This constructor leaves both the text and binary bodies null. Text can still be added later
	 * through `setResponseContent`.
	 */
	public ODataResponse( ODataMediaType mediaType )
	{
		this.mediaType = mediaType;
	}

	public byte[] getResponseBinaryContent()
	{
		return responseBinaryContent;
	}

	public String getResponseContent()
	{
		return responseContent;
	}

	public void setResponseContent( String responseContent )
	{
		this.responseContent = responseContent;
	}

	public ODataMediaType getOdataMediaType()
	{
		return mediaType;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode( int statusCode )
	{
		this.statusCode = statusCode;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation( String location )
	{
		this.location = location;
	}

	public String getEntityId()
	{
		return entityId;
	}

	public void setEntityId( String entityId )
	{
		this.entityId = entityId;
	}

	/**
	 * Name of the version header sent with every response.
	 */
	public static String getDataServiceVersionHeaderName()
	{
		return "DataServiceVersion";
	}

	/**
	 * OData protocol version of the responses: the JSON "results" wrapper and $count are 2.0 features.
	 */
	public static String getDataServiceVersion()
	{
		return "2.0";
	}
}
