// Stand-in for the host platform: gets told when a websocket connection opens or closes.
package com.inet.http.websocket;

public interface WebSocketConnectionListener
{
    /**
     * @param pollingId the id of the new connection
     */
    void connectionOpened( String pollingId );

    /**
     * @param pollingId the id of the closed connection
     */
    void connectionClosed( String pollingId );
}
