/*
 * Base of the OData exceptions here; the Throwable-only constructor keeps only the cause's
 * message, while the two-argument one passes on the cause itself.
 */
package com.telmerex.webservices.odata.exceptions;

import com.telmerex.DeliveryException;

public class ODataException extends DeliveryException {

	public ODataException() {

		super();
	}

	public ODataException(final String message) {

		super(message);
	}

	public ODataException(final Throwable embedded) {

		super(embedded.getMessage());
	}
	
	public ODataException(final String message, final Throwable embedded){
		
		super(message ,embedded);
	}
}
