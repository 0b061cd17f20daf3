/*
 * A checked exception for failures while composing a JPQL filter. It can carry a filter error code
 * from the syntax checker, which stays null when a constructor without that argument is used.
 */
package com.telmerex.webservices.odata.input.jpql;

import com.telmerex.webservices.odata.input.jpql.syntax.SyntaxChecker;

public class JPQLExecutionException extends Exception
{
    private SyntaxChecker.FilterErrorCode errorCode;
    public SyntaxChecker.FilterErrorCode getErrorCode()
    {
        return errorCode;
    }

    public JPQLExecutionException()
    {

    }

    public JPQLExecutionException(String message)
    {
        super( message );

    }

    public JPQLExecutionException(String message, SyntaxChecker.FilterErrorCode errorCode)
    {
        super( message );
        this.errorCode = errorCode;
    }


    /**
     * Only the wrapped throwable's message is kept; the throwable is not recorded as the cause, so
     * its stack trace is not chained.
     */
    public JPQLExecutionException( Throwable embedded )
    {
        super(embedded.getMessage());
    }


    public JPQLExecutionException( String message, Throwable cause )
    {
        super( message, cause );
    }

    public JPQLExecutionException(String message, SyntaxChecker.FilterErrorCode errorCode, Throwable cause)
    {
        super( message, cause );
        this.errorCode = errorCode;
    }
}
