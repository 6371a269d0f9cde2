// Stand-in for the host platform: an error whose message is meant for the user; the servlet answers it as HTTP 400.
package com.inet.http;

public class ClientMessageException extends RuntimeException
{
    public ClientMessageException( String message )
    {
        super( message );
    }
}
