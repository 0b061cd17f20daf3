/*
 * Checked exception for feed building failures; the Throwable constructor keeps only the cause's
 * message, not the cause itself.
 */
package com.telmerex.webservices.odata.exceptions;

public class FeedBuildingException extends Exception
{

    public FeedBuildingException()
    {
        // No body.
    }

    public FeedBuildingException( String message )
    {
        super( message );
    }

    public FeedBuildingException( Throwable embedded )
    {
        super( embedded.getMessage() );
    }

}
