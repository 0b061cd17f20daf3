/*
 * Exception for OData handling errors built on EmbeddingException; only the two-argument
 * constructor passes a cause to the superclass, while the Throwable one passes on just its
 * message.
 */
package com.telmerex.webservices.odata.exceptions;

import com.telmerex.EmbeddingException;

public class ODataException extends EmbeddingException
{

    public ODataException()
    {
    }

    public ODataException( String message )
    {
        super( message );
    }

    public ODataException( Throwable embedded )
    {
        super( embedded.getMessage() );
    }

    public ODataException( String message, Throwable cause )
    {
        super( message, cause );
    }

}
