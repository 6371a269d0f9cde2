/*
 * Keeps a set of websocket polling ids that asked for store updates and pushes store and worker
 * state changes to each of them as named websocket events. register adds a connection's id and at
 * once sends it the current state: pending jobs, restart needed and background update running.
 * registerListeners hooks three sources: connection close removes the id, StoreWorker callbacks
 * become job and restart events, and PluginConfigManager callbacks become plugin-change and
 * update-status events. When the worker finishes loading and no connection is registered, a
 * permanent notification is shown instead of the restart event. Broadcasts, additions and removals
 * all lock the same set, so a new connection's first state messages do not interleave with a
 * broadcast.
 */
package com.inet.store.client.ui.events;

import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.notification.PermissionNotificationGenerator;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.internal.StoreCallback;
import com.inet.store.client.internal.StoreWorker;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

public class RegisterForUpdatesEvent extends WebSocketEvent<Void>{

    /**
     * Fixed id shared by the constructor's cleanup and the restart notification generator
     * registered in onLoaded, so both address the same generator.
     */
    private final static GUID GENERATOR_ID = GUID.valueOf( "35gi57md7ibciaun3r0yjczkt");

    /** local set to keep track of all currently registered polling ids */
    private Set<String> pollingIds = ConcurrentHashMap.newKeySet();

    /**
     * Create new instance of this event
     */
    public RegisterForUpdatesEvent() {
        // Removes any generator under this id and clears its state, so no restart notification
        // from that id remains when this instance is created.
        NotificationManager.getInstance().unregisterGenerator( GENERATOR_ID );
        NotificationManager.getInstance().clearGeneratorState( GENERATOR_ID );
    }

    /**
     * Registers the listeners that forward worker and store changes to the registered connections
     */
    public void registerListeners() {
        // Only the close callback matters here: ids are added through register, not when a
        // connection opens.
        WebSocketEventHandler.getInstance().addConnectionListener( new WebSocketConnectionListener() {
            @Override
            public void connectionOpened( String pollingId ) {
            }

            @Override
            public void connectionClosed( String pollingId ) {
                // Takes the same lock as the broadcasts, so an id is not removed while a broadcast
                // is iterating over the set.
                synchronized( pollingIds ) {
                    pollingIds.remove( pollingId );
                }
            }
        } );

        final StoreWorker worker = StoreWorker.getInstance();
        worker.addListener( new StoreWorker.WorkerListener() {
            @Override
            public void onLoaded() {
                // With no registered connection the restart event would reach nobody, so a
                // notification generator is registered instead.
                if( pollingIds.isEmpty() ) {
                    // no open connection: show a permanent notification instead
                    NotificationManager.getInstance().registerGenerator( new PermissionNotificationGenerator() {
                        @Override
                        public String getPeriodKey() {
                            return null;
                        }

                        @Override
                        public @Nonnull GUID getId() {
                            return GENERATOR_ID;
                        }

                        @Override
                        public String getGroupingKey() {
                            return "notificationgroup.store";
                        }

                        @Nonnull
                        @Override
                        public Notification createNotification() {
                            Notification n = new Notification( PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.restartrequirednotification.title" ),
                                                               PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.restartrequirednotification.message" ) );
                            // Critical and permanent, with target "store", so the restart hint
                            // stays visible and links to the store page.
                            n.setCritical( true );
                            n.setTargetUrl( "store" );
                            n.setPermanent( true );
                            return n;
                        }
                    } );
                } else {
                    // send event to each connection
                    synchronized( pollingIds ) {
                        // Every registered connection gets "store.needrestart" with no payload.
                        pollingIds.forEach( id -> WebSocketEventHandler.getInstance().sendEvent( id, () -> //
                                new WebSocketEventData( "store.needrestart", null ) ) );
                    }
                }
            }

            @Override
            public void setBusy( boolean busy ) {
                // Forwards the worker's busy flag to each connection as the "store.jobsrunning"
                // payload.
                synchronized( pollingIds ) {
                    pollingIds.forEach( id -> WebSocketEventHandler.getInstance().sendEvent( id, () -> //
                            new WebSocketEventData( "store.jobsrunning", busy ) ) );
                }
            }

            @Override
            public void onChanged() {
                synchronized( pollingIds ) {
                    pollingIds.forEach( id -> WebSocketEventHandler.getInstance().sendEvent( id, () -> //
                            new WebSocketEventData( "store.jobstatechanged", null ) ) );
                }
            }
        } );
        PluginConfigManager.getInstance().addListener( new StoreCallback() {

            @Override
            public void onStoreChanged() {
                synchronized( pollingIds ) {
                    pollingIds.forEach( id -> WebSocketEventHandler.getInstance().sendEvent( id, () -> //
                            new WebSocketEventData( "store.pluginschanged", null ) ) );
                }
            }

            @Override
            public void setWorking( boolean working ) {
                synchronized( pollingIds ) {
                    // Read once before the loop, so every connection gets the same error flag
                    // together with the working state.
                    final boolean serverError = PluginConfigManager.getInstance().getServerError() != null;
                    pollingIds.forEach( id -> {
                        WebSocketEventHandler.getInstance().sendEvent( id, () -> //
                                new WebSocketEventData( "store.updateinbackgroundrunning", working ) );
                        WebSocketEventHandler.getInstance().sendEvent( id, () -> //
                                new WebSocketEventData( "store.updateerror", serverError ) );
                    } );
                }
            }

        } );
    }
    
    /**
     * Registers the connection for store updates and sends the current state to it
     */
    public void register( WebSocketEventHandler webSocketEventHandler, WebsocketConnection websocketConnection, Void data ) throws IOException {
        synchronized( pollingIds ) {
            // The id is added first, so broadcasts made after this block also reach the new
            // connection.
            pollingIds.add( websocketConnection.getPollingID() );
            // The next three checks replay the current state, since events sent before
            // registration were not received by this connection.
            if( StoreWorker.getInstance().hasPendingTasks() ) {
                WebSocketEventHandler.getInstance().sendEvent( websocketConnection.getPollingID(), () -> //
                        new WebSocketEventData( "store.jobsrunning", true ) );
            }
            if( StoreWorker.getInstance().isLoaded() ) {
                WebSocketEventHandler.getInstance().sendEvent( websocketConnection.getPollingID(), () -> //
                        new WebSocketEventData( "store.needrestart", null ) );
            }
            if( PluginConfigManager.getInstance().isUpdateRunning() ) {
                WebSocketEventHandler.getInstance().sendEvent( websocketConnection.getPollingID(), () -> //
                        new WebSocketEventData( "store.updateinbackgroundrunning", true ) );
            }
        }
        // Called after the lock is released, so the update request does not hold up broadcasts to
        // other connections.
        PluginConfigManager.getInstance().silentUpdate( false );
    }

    @Override
    public String getEventName() {
        return "store.registerforupdates";
    }

    @Override
    public void handle( WebSocketEventHandler webSocketEventHandler, WebsocketConnection websocketConnection, Object o ) throws IOException {
        // The payload is cast to Void, so only null is expected from the client.
        register( webSocketEventHandler, websocketConnection, (Void)o );
    }
}
