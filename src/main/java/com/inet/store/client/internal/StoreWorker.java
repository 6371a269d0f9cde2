/*
 * Runs store tasks one at a time on a single daemon thread fed by a deque, and tells registered
 * listeners when work starts, changes and ends, and when loading first completes. Each task
 * captures the user account that created it and runs inside that account's scope; a task returning
 * true triggers finishLoading. A running task stays at the head of the deque until it ends, so
 * isPending and hasPendingTasks count it. The listener set also serves as the lock that orders
 * submit, the busy flags and the notifications.
 */
package com.inet.store.client.internal;

import com.inet.config.ConfigurationManager;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.function.Supplier;

public class StoreWorker {

    public abstract static class WorkerTask implements Supplier<Boolean> {

        private String pluginId;

        private String clientID;

        private GUID userAccountId;

        public WorkerTask( String pluginId, String clientID )
        {
            this.pluginId = pluginId;
            this.clientID = clientID;
            // Captured at construction on the submitting thread, so the task later runs as that
            // user on the worker thread.
            userAccountId = UserManager.getInstance().getCurrentUserAccountID();
        }

        public String getPluginId()
        {
            return pluginId;
        }

        public String getClientID()
        {
            return clientID;
        }

        public GUID getUserAccountId()
        {
            return userAccountId;
        }
    }

    public interface WorkerListener {

        void onLoaded();

        void setBusy( boolean busy );

        void onChanged();

    }

    private class WorkerThread extends Thread {

        public WorkerThread()
        {
            super( "StoreWorker" );
            // As a daemon the thread does not keep the JVM alive; its loop never exits on its own.
            setDaemon( true );
        }

        @Override
        public void run()
        {
            while( true ) {
                WorkerTask task = null;
                try {
                    // push returns the task to the front, ahead of tasks submitted meanwhile, so
                    // the poll in finally removes exactly this task.
                    task = taskQueue.take();
                    taskQueue.push( task ); // keep the task queued while it runs so hasPendingTasks() stays true
                    if( task != null ) {
                        try( UserAccountScope user = UserAccountScope.create( task.getUserAccountId() ) ) {
                            if( task.get().booleanValue() ) {
                                getInstance().finishLoading();
                            }
                        }
                    }
                } catch( Throwable e ) {
                    LogManager.getConfigLogger().error( e );
                    // If the task has a client ID, the failure is also sent to that client as an
                    // "error" websocket event with a user-friendly message.
                    if( task != null ) {
                        String clientID = task.getClientID();
                        if( !StringFunctions.isEmpty( clientID ) ) {
                            String message = StringFunctions.getUserFriendlyErrorMessage( e );
                            WebSocketEventHandler.getInstance().sendEvent( clientID, () -> new WebSocketEventData( "error", message ) );
                        }
                    }
                } finally {
                    taskQueue.poll();
                    notifyListeners();
                }
                // Listeners are told the worker is idle only once no further task is queued; the
                // check runs under the lock that submit holds while it queues a task.
                synchronized( listeners ) {
                    if( taskQueue.isEmpty() ) {
                        for( WorkerListener l : listeners ) {
                            l.setBusy( false );
                        }
                    }
                }
            }
        }
    }

    private static volatile StoreWorker instance;

    private LinkedBlockingDeque<WorkerTask> taskQueue = new LinkedBlockingDeque<>();

    private WorkerThread worker;

    private volatile boolean loaded;

    private Set<WorkerListener> listeners;

    /**
     * The constructor starts the worker thread, so the first getInstance call launches it.
     */
    private StoreWorker()
    {
        loaded = false;
        listeners = new HashSet<>();
        worker = new WorkerThread();
        worker.start();
    }

    public static StoreWorker getInstance()
    {
        // Double-checked lazy init; the field is volatile.
        if( instance == null ) {
            synchronized( StoreWorker.class ) {
                if( instance == null ) {
                    instance = new StoreWorker();
                }
            }
        }
        return instance;
    }

    public void submit( WorkerTask task )
    {
        synchronized( listeners ) {
            // Only adding to an empty queue sets listeners busy; every submit sends onChanged.
            boolean wasEmpty = taskQueue.isEmpty();
            taskQueue.add( task );
            for( WorkerListener l : listeners ) {
                if( wasEmpty ) {
                    l.setBusy( true );
                }
                l.onChanged();
            }
        }

    }

    public boolean isPending( String pluginId )
    {
        return taskQueue.stream().filter( t -> pluginId.equals( t.pluginId ) ).findFirst().isPresent();
    }

    public void finishLoading()
    {
        // In recovery mode loading never completes: loaded stays false and onLoaded is never sent.
        if( ConfigurationManager.isRecoveryMode() ) {
            return;
        }
        synchronized( listeners ) {
            // onLoaded is sent only on the first completion; later calls just keep loaded true.
            if( !loaded ) {
                for( WorkerListener listener : listeners ) {
                    listener.onLoaded();
                }
            }
            loaded = true;
        }
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public boolean hasPendingTasks()
    {
        return !taskQueue.isEmpty();
    }

    public void addListener( WorkerListener listener )
    {
        synchronized( listeners ) {
            listeners.add( listener );
        }

    }

    public void notifyListeners()
    {
        synchronized( listeners ) {
            for( WorkerListener l : listeners ) {
                l.onChanged();
            }
        }
    }
}
