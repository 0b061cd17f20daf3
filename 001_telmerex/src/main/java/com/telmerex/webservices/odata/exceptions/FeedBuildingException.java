package com.telmerex.webservices.odata.exceptions;

import com.telmerex.DeliveryException;

/**
 * Exception generated while building the Feed representation of Data.
 * 
 *
 */
public class FeedBuildingException extends DeliveryException {

	public FeedBuildingException() {

		super();
	}

	public FeedBuildingException(final String message) {

		super(message);
	}

	/**
	 * Keeps only the message of the wrapped throwable, not the throwable as cause.
	 */
	public FeedBuildingException(final Throwable embedded) {

		super(embedded.getMessage());
	}
}
