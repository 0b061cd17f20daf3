package com.telmerex.webservices.odata.batching.response;

import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.input.handler.ODataResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class ChangeSetResponse.
 */
public class ChangeSetResponse {
	
	/** The change set id. */
	private String changeSetId;
	
	/** The odata responses. */
	private List<ODataResponse> odataResponses;
	
	/** The status id. */
	private int statusId;
	
	/** The message. */
	private String message;
	
	/** The media type. */
	private ODataMediaType mediaType;
	
	/**
	 * Instantiates a new change set response.
	 * 
	 * @param changeSetId the change set id
	 */
	public ChangeSetResponse(final String changeSetId) {
		// Holds the results of one change set. The status id stays 0, and the message and media
		// type stay null, until their setters are called.
		this.changeSetId = changeSetId;
		// Starts empty so responses can be added one at a time, and the order they were added in
		// is kept.
		this.odataResponses = new ArrayList<ODataResponse>();
	}
	
	/**
	 * Gets the change set id.
	 * 
	 * @return the change set id
	 */
	public String getChangeSetId() {
		return this.changeSetId;
	}
	
	/**
	 * Gets the odata responses.
	 * 
	 * @return the odata responses
	 */
	public List<ODataResponse> getOdataResponses() {
		// Returns the live list, not a copy, so changes made by the caller show up in this
		// response.
		return odataResponses;
	}

	/**
	 * Adds the odata response.
	 * 
	 * @param odataResponse the odata response
	 */
	public void addOdataResponse(final ODataResponse odataResponse) {
		this.odataResponses.add(odataResponse);
	}

	/**
	 * Gets the status id.
	 * 
	 * @return the status id
	 */
	public int getStatusId() {
		return statusId;
	}

	/**
	 * Sets the status id.
	 * 
	 * @param statusId the new status id
	 */
	public void setStatusId(final int statusId) {
		this.statusId = statusId;
	}

	/**
	 * Gets the message.
	 * 
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * Sets the message.
	 * 
	 * @param message the new message
	 */
	public void setMessage(final String message) {
		this.message = message;
	}

	/**
	 * Gets the media type.
	 * 
	 * @return the media type
	 */
	public ODataMediaType getMediaType() {
		return mediaType;
	}

	/**
	 * Sets the media type.
	 * 
	 * @param mediaType the new media type
	 */
	public void setMediaType(final ODataMediaType mediaType) {
		this.mediaType = mediaType;
	}
}
