package com.telmerex.webservices.odata;

/**
 * Raised if an error occurs building feeds
 *
 */
public class FeedBuildingException extends Exception {

	/**
	 * Empty Constructor for FeedBuildingException.
	 */
	public FeedBuildingException() {
	}

	/**
	 * @param message
	 */
	public FeedBuildingException(String message) {
		super(message);
	}

	/**
	 * @param embedded
	 */
	public FeedBuildingException(Throwable embedded) {
		// Only the message of embedded is kept and it is not chained as the cause, so its stack
		// trace is lost; embedded must be non-null.
		super(embedded.getMessage());
	}

}
