/*
 * Tracks the websocket connections that subscribe to plugin store updates and relays task queue
 * and plugin configuration changes to each of them as named websocket events. A client subscribes
 * by sending the "store.registerforupdates" event; handle records its polling id, replays the
 * current state (queued jobs, pending restart, background update) and starts a silent update, and
 * a closed connection is removed again. Forwarding only happens after registerListeners has been
 * called, which adds a connection listener, a task queue listener and a plugin change listener
 * that all share the pollingIds set. When the task queue starts while nobody is subscribed, a
 * permanent critical restart notification is registered instead.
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
import com.inet.store.client.internal.PluginChangeListener;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.internal.TaskQueue;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * React on plugin list change events
 */
public class RegisterForUpdatesEvent extends WebSocketEvent<Void>
{

    /**
     * Fixed id under which the restart notification generator is registered in onStart and removed
     * again in the constructor.
     */
    private static final GUID notificationGeneratorId = GUID.valueOf( "35gi57md7ibciaun3r0yjczkt" );

    /**
     * Polling ids of the open connections that asked for store updates; every write and every
     * loop happens while holding this set's lock, and the set is concurrent for the check in onStart.
     */
    private Set<String> pollingIds = ConcurrentHashMap.newKeySet();

    /**
     * New instance
     */
    public RegisterForUpdatesEvent()
    {
        // Removing the generator and clearing its stored state means a new instance starts without
        // a restart notice left over from an earlier registration under the same id.
        NotificationManager.getInstance().unregisterGenerator( notificationGeneratorId );
        NotificationManager.getInstance().clearGeneratorState( notificationGeneratorId );
    }

    /**
     * Add listener
     */
    public void registerListeners()
    {
        // Only the close callback does work: it drops the connection so later broadcasts no longer
        // address it. Opening a connection subscribes nothing; that happens in handle.
        WebSocketEventHandler.getInstance().addConnectionListener( new WebSocketConnectionListener()
        {
            @Override
            public void connectionOpened( String pollingID )
            {
            }

            @Override
            public void connectionClosed( String pollingID )
            {
                // The lock keeps the removal from running in the middle of a broadcast loop or of
                // handle adding and replaying state.
                synchronized( pollingIds )
                {
                    pollingIds.remove( pollingID );
                }
            }
        } );

        // Relays task queue callbacks to every subscribed connection.
        TaskQueue.getInstance().addListener( new TaskQueue.Listener()
        {

            @Override
            public void onStart()
            {
                // the server requires a restart
                if( pollingIds.isEmpty() )
                {
                    // With no websocket subscriber to inform, the restart requirement is surfaced
                    // through the notification system instead, using the fixed generator id and
                    // the store grouping key.
                    NotificationManager.getInstance().registerGenerator( new PermissionNotificationGenerator()
                    {

                        @Override
                        public String getPeriodKey()
                        {
                            return null;
                        }

                        @Override
                        public @Nonnull GUID getId()
                        {
                            return notificationGeneratorId;
                        }

                        @Override
                        public String getGroupingKey()
                        {
                            return "notificationgroup.store";
                        }

                        @Override
                        public @Nonnull Notification createNotification()
                        {
                            Notification notification =
                                new Notification( PluginStoreClientPlugin.CLIENT_MSG
                                    .getMsg( "store.restartrequirednotification.title" ),
                                                  PluginStoreClientPlugin.CLIENT_MSG
                                                      .getMsg( "store.restartrequirednotification.message" ) );
                            // Critical and permanent, with the target "store", so the notice links
                            // to the store page.
                            notification.setCritical( true );
                            notification.setTargetUrl( "store" );
                            notification.setPermanent( true );
                            return notification;
                        }
                    } );
                }
                else
                {
                    // Each subscriber gets "store.needrestart" with no payload instead of a
                    // notification.
                    synchronized( pollingIds )
                    {
                        for( String pollingID : pollingIds )
                        {
                            WebSocketEventHandler.getInstance().sendEvent( pollingID,
                                                                           () -> new WebSocketEventData(
                                                                               "store.needrestart", null ) );
                        }
                    }
                }
            }

            @Override
            public void onBusyChanged( boolean busy )
            {
                // The busy flag from the queue becomes the payload of "store.jobsrunning", the
                // same event handle replays with TRUE to a new subscriber.
                synchronized( pollingIds )
                {
                    for( String pollingID : pollingIds )
                    {
                        WebSocketEventHandler.getInstance().sendEvent( pollingID,
                                                                       () -> new WebSocketEventData(
                                                                           "store.jobsrunning", busy ) );
                    }
                }
            }

            @Override
            public void onChanged()
            {
                // "store.jobstatechanged" carries no data; it only signals that the job state
                // changed.
                synchronized( pollingIds )
                {
                    for( String pollingID : pollingIds )
                    {
                        WebSocketEventHandler.getInstance().sendEvent( pollingID,
                                                                       () -> new WebSocketEventData(
                                                                           "store.jobstatechanged", null ) );
                    }
                }
            }
        } );

        // Relays plugin list refreshes and background update progress from the configuration
        // manager.
        PluginConfigManager.getInstance().addListener( new PluginChangeListener()
        {

            @Override
            public void refresh()
            {
                // "store.pluginschanged" with no payload is sent to each subscriber on every
                // refresh.
                synchronized( pollingIds )
                {
                    for( String pollingID : pollingIds )
                    {
                        WebSocketEventHandler.getInstance().sendEvent( pollingID,
                                                                       () -> new WebSocketEventData(
                                                                           "store.pluginschanged", null ) );
                    }
                }
            }

            @Override
            public void setBusy( boolean busy )
            {
                synchronized( pollingIds )
                {
                    // The error flag is computed once before the loop, so every subscriber
                    // receives the same value; it is true whenever getServerError returns
                    // non-null.
                    boolean error = PluginConfigManager.getInstance().getServerError() != null;
                    for( String pollingID : pollingIds )
                    {
                        // Each subscriber gets two events in this order: whether the background
                        // update runs, then whether the server reported an error.
                        WebSocketEventHandler.getInstance().sendEvent( pollingID,
                                                                       () -> new WebSocketEventData(
                                                                           "store.updateinbackgroundrunning", busy ) );
                        WebSocketEventHandler.getInstance().sendEvent( pollingID,
                                                                       () -> new WebSocketEventData(
                                                                           "store.updateerror", error ) );
                    }
                }
            }

        } );

    }

    /**
     * @inheritDoc
     */
    @Override
    public void handle( WebSocketEventHandler webSocketEventHandler, WebsocketConnection websocketConnection, Void data )
        throws IOException
    {
        // Adding the id and replaying the state under one lock orders them against the broadcast
        // loops, which take the same lock.
        synchronized( pollingIds )
        {
            // Adding an id that is already present changes nothing, because the set holds each id
            // once.
            pollingIds.add( websocketConnection.getPollingID() );

            // Replay for the new subscriber: queued tasks mean jobs are running.
            if( TaskQueue.getInstance().hasQueuedTasks() )
            {
                WebSocketEventHandler.getInstance().sendEvent( websocketConnection.getPollingID(),
                                                               () -> new WebSocketEventData( "store.jobsrunning",
                                                                                             Boolean.TRUE ) );
            }
            // A started queue means a restart is required, matching what onStart broadcasts.
            if( TaskQueue.getInstance().isStarted() )
            {
                WebSocketEventHandler.getInstance().sendEvent( websocketConnection.getPollingID(),
                                                               () -> new WebSocketEventData( "store.needrestart",
                                                                                             null ) );
            }
            // An update that is already running is replayed with the same event setBusy sends.
            if( PluginConfigManager.getInstance().isUpdateRunning() )
            {
                WebSocketEventHandler.getInstance().sendEvent( websocketConnection.getPollingID(),
                                                               () -> new WebSocketEventData(
                                                                   "store.updateinbackgroundrunning", Boolean.TRUE ) );
            }
        }
        // Runs after the synchronized block, so the pollingIds lock is not held during the update
        // call.
        PluginConfigManager.getInstance().silentUpdate( false );
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getEventName()
    {
        // Name clients send to subscribe; it selects this handler.
        return "store.registerforupdates";
    }

}
