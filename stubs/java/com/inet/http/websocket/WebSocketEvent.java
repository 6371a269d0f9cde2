// Stand-in for the host platform: a message type a websocket client can send; T is the type of its "data".
package com.inet.http.websocket;

import java.io.IOException;

public abstract class WebSocketEvent<T>
{
    /**
     * @return the name in the "event" field of the client message
     */
    public abstract String getEventName();

    /**
     * Handles one client message of this event.
     * @param handler the dispatcher
     * @param connection the connection the message came from
     * @param data the "data" field converted to T, null if absent
     * @throws IOException if answering fails
     */
    public abstract void handle( WebSocketEventHandler handler, WebsocketConnection connection, Object data ) throws IOException;
}
