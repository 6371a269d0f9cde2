// Stand-in for the host platform: the websocket dispatcher; keeps the open connections, the events and the listeners.
package com.inet.http.websocket;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.lib.json.Json;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class WebSocketEventHandler
{
    private static final WebSocketEventHandler INSTANCE = new WebSocketEventHandler();

    private final Map<String, WebsocketConnection> connections = new ConcurrentHashMap<>();

    private final Map<String, WebSocketEvent<?>> events = new ConcurrentHashMap<>();

    private final List<WebSocketConnectionListener> listeners = new CopyOnWriteArrayList<>();

    public static WebSocketEventHandler getInstance()
    {
        return INSTANCE;
    }

    public void addConnectionListener( WebSocketConnectionListener listener )
    {
        listeners.add( listener );
    }

    /**
     * Sends an event to one connection; nothing happens if no connection has this id.
     * @param pollingId the id of the connection
     * @param eventData builds the event; only called if the connection is open
     */
    public void sendEvent( String pollingId, Supplier<WebSocketEventData> eventData )
    {
        WebsocketConnection connection = pollingId == null ? null : connections.get( pollingId );
        if( connection != null )
        {
            connection.sendEvent( eventData.get() );
        }
    }

    /**
     * Host side: makes an event known to the dispatcher.
     * @param event the event, found by its name
     */
    public void registerEvent( WebSocketEvent<?> event )
    {
        events.put( event.getEventName(), event );
    }

    /**
     * Host side: a client has opened a websocket.
     * @param connection the new connection
     */
    public void connectionOpened( WebsocketConnection connection )
    {
        connections.put( connection.getPollingID(), connection );
        for( WebSocketConnectionListener listener : listeners )
        {
            listener.connectionOpened( connection.getPollingID() );
        }
    }

    /**
     * Host side: a websocket was closed.
     * @param connection the closed connection
     */
    public void connectionClosed( WebsocketConnection connection )
    {
        if( connections.remove( connection.getPollingID() ) != null )
        {
            for( WebSocketConnectionListener listener : listeners )
            {
                listener.connectionClosed( connection.getPollingID() );
            }
        }
    }

    /**
     * Host side: handles one text message {"event":name,"data":...} of a client.
     * @param connection the connection the message came from
     * @param message the text
     * @throws IOException if the event fails
     * @throws IllegalArgumentException if the message has no known event
     */
    public void handleMessage( WebsocketConnection connection, String message ) throws IOException
    {
        JsonObject json = JsonParser.parseString( message ).getAsJsonObject();
        JsonElement name = json.get( "event" );
        WebSocketEvent<?> event = name == null || name.isJsonNull() ? null : events.get( name.getAsString() );
        if( event == null )
        {
            throw new IllegalArgumentException( "Unknown websocket event: " + name );
        }
        JsonElement dataJson = json.get( "data" );
        Type type = dataType( event.getClass() );
        Object data = null;
        if( dataJson != null && !dataJson.isJsonNull() && type != Void.class )
        {
            ByteArrayInputStream in = new ByteArrayInputStream( dataJson.toString().getBytes( StandardCharsets.UTF_8 ) );
            if( type instanceof ParameterizedType )
            {
                ParameterizedType pt = (ParameterizedType)type;
                data = new Json().fromJson( in, (Class<?>)pt.getRawType(), pt.getActualTypeArguments() );
            }
            else
            {
                data = new Json().fromJson( in, type instanceof Class ? (Class<?>)type : Object.class );
            }
        }
        event.handle( this, connection, data );
    }

    /**
     * The T of WebSocketEvent&lt;T&gt; as declared by the event class or one of its super classes.
     */
    private static Type dataType( Class<?> clazz )
    {
        for( Class<?> c = clazz; c != null && c != WebSocketEvent.class; c = c.getSuperclass() )
        {
            Type superType = c.getGenericSuperclass();
            if( superType instanceof ParameterizedType && ((ParameterizedType)superType).getRawType() == WebSocketEvent.class )
            {
                return ((ParameterizedType)superType).getActualTypeArguments()[0];
            }
        }
        return Object.class;
    }
}
