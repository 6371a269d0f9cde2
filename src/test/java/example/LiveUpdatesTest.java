package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A page registered with store.registerforupdates at the host's websocket "/ws" gets the store's and the worker's events.
 */
public class LiveUpdatesTest
{
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

    @Test
    public void registeredPageGetsUpdateJobAndErrorEvents() throws Exception
    {
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                                     .buildAsync( URI.create( TestHost.get().getUrl().replace( "http:", "ws:" ) + "ws" ), new WebSocket.Listener()
                                     {
                                         @Override
                                         public CompletionStage<?> onText( WebSocket webSocket, CharSequence data, boolean last )
                                         {
                                             messages.add( data.toString() );
                                             webSocket.request( 1 );
                                             return null;
                                         }
                                     } ).get( 10, TimeUnit.SECONDS );
        String first = messages.poll( 10, TimeUnit.SECONDS );
        assertNotNull( first );
        String clientID = first.replaceAll( "\\{\"event\":\"connection.id\",\"data\":\"(.+)\"}", "$1" );
        socket.sendText( "{\"event\":\"store.registerforupdates\"}", true ).get();

        // the first background update after the registration fetches the store's plug-ins
        await( "{\"event\":\"store.updateinbackgroundrunning\",\"data\":true}" );
        await( "{\"event\":\"store.pluginschanged\"}" );
        await( "{\"event\":\"store.updateinbackgroundrunning\",\"data\":false}" );
        await( "{\"event\":\"store.updateerror\",\"data\":false}" );

        String actions = "store?method=store.executeaction";
        assertEquals( "200 null", TestHost.request( actions, "{\"actions\":{\"install\":[\"demo.notes\"]},\"clientID\":\"" + clientID + "\"}" ) );
        await( "{\"event\":\"store.jobsrunning\",\"data\":true}" );
        await( "{\"event\":\"store.jobstatechanged\"}" );
        await( "{\"event\":\"store.needrestart\"}" );
        await( "{\"event\":\"store.jobsrunning\",\"data\":false}" );

        assertEquals( "200 null", TestHost.request( actions, "{\"actions\":{\"install\":[\"demo.nosuch\"]},\"clientID\":\"" + clientID + "\"}" ) );
        await( "{\"event\":\"error\",\"data\":\"Plugin ID \\u0027demo.nosuch\\u0027 is not available.\"}" );
        socket.sendClose( WebSocket.NORMAL_CLOSURE, "" ).get();
    }

    /**
     * Waits for the message; messages before it are skipped.
     */
    private void await( String expected ) throws InterruptedException
    {
        for( String message; ( message = messages.poll( 20, TimeUnit.SECONDS ) ) != null; )
        {
            if( message.equals( expected ) )
            {
                return;
            }
        }
        throw new AssertionError( "not received: " + expected );
    }
}
