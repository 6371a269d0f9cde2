// Stand-in for the host platform: one open websocket of a client; the host's endpoint passes the text sender in.
package com.inet.http.websocket;

import com.inet.lib.json.Json;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

public class WebsocketConnection
{
    private final String pollingId = UUID.randomUUID().toString();

    private final Consumer<String> sender;

    /**
     * @param sender sends one text message to the client
     */
    public WebsocketConnection( Consumer<String> sender )
    {
        this.sender = sender;
    }

    /**
     * @return the id the plug-in uses to address this connection
     */
    public String getPollingID()
    {
        return pollingId;
    }

    /**
     * Sends an event to the client as JSON {"event":name,"data":...}.
     * @param eventData the event
     */
    public void sendEvent( WebSocketEventData eventData )
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Json().toJson( eventData, out );
        sender.accept( new String( out.toByteArray(), StandardCharsets.UTF_8 ) );
    }
}
