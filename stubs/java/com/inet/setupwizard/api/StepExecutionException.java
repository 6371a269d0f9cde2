// Stand-in for the host platform: thrown when a setup step fails.
package com.inet.setupwizard.api;

public class StepExecutionException extends Exception
{
    public StepExecutionException( String message )
    {
        super( message );
    }

    public StepExecutionException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
