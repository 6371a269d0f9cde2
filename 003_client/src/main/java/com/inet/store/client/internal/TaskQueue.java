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

/**
 * Queue for all store operations. The tasks are executed one after another by a single worker thread.
 */
public class TaskQueue {

    /**
     * Listener interface to adjust the start behavior of the plugin store
     */
    public interface Listener {

        /**
         * Called once when the queue is started.
         */
        void onStart();

        /**
         * Called when the queue becomes empty or non empty
         * 
         * @param busy {@code true} the queue is currently busy
         */
        void onBusyChanged(boolean busy);

        /**
         * Called when the queue changes (add or remove an entry).
         */
        void onChanged();
    }

    /**
     * Execution task. The result of {@link #get()} is {@code true} if the queue should be started afterwards.
     */
    public static abstract class Task implements Supplier<Boolean> {

        private String key;
        private String clientID;
        private GUID userAccountID;

        /**
         * Create a new task.
         * 
         * @param key the key of this task
         * @param clientID connection id of the UI to inform about failures
         */
        public Task(String key, String clientID) {
            // The creating user is captured here, on the calling thread, so the constructor must
            // run in that user's context.
            this.key = key;
            this.clientID = clientID;
            this.userAccountID = UserManager.getInstance().getCurrentUserAccountID();
        }

        /**
         * @return the key to check if a similar task is already queued.
         */
        public String getKey() {
            return key;
        }

        /**
         * @return the web socket ID to inform the client about failures
         */
        public String getClientID() {
            return clientID;
        }

        /**
         * @return the user ID of the user who created this task
         */
        public GUID getUserAccountID() {
            return userAccountID;
        }
    }

    private static volatile TaskQueue instance;

    private LinkedBlockingDeque<Task> tasks = new LinkedBlockingDeque<>();

    private Worker worker;

    private volatile boolean started = false;

    private Set<Listener> listeners = new HashSet<>();

    private TaskQueue() {
        worker = new Worker();
        worker.start();
    }

    /**
     * @return the single instance of this queue
     */
    public static TaskQueue getInstance() {
        // Lazily creates the single instance, which also starts the daemon worker thread; the
        // field is volatile.
        if (instance == null) {
            synchronized (TaskQueue.class) {
                if (instance == null) {
                    instance = new TaskQueue();
                }
            }
        }
        return instance;
    }

    /**
     * Add a new task at the end of the queue.
     *
     * @param task the task to start
     */
    public void enqueue(Task task) {
        // The emptiness check comes before the add so that onBusyChanged(true) fires only for the
        // first task of a busy period; both run under the lock that the worker holds for its
        // idle check.
        synchronized (listeners) {
            boolean empty = tasks.isEmpty();
            tasks.add(task);
            for (Listener listener : listeners) {
                if (empty) {
                    listener.onBusyChanged(true);
                }
                listener.onChanged();
            }
        }
    }

    /**
     * Check if the queue already contains a task with the given key.
     * 
     * @param key the key of the task in Task#getKey
     * @return {@code true} if a task has this key
     */
    public boolean hasTaskWithKey(String key) {
        // The key must not be null; the currently running task is matched as well.
        return tasks.stream().filter(task -> key.equals(task.getKey())).findFirst().isPresent();
    }

    /**
     * Mark the queue as started and inform the listeners on the first call. Does nothing in recovery mode.
     */
    public void start() {
        if (ConfigurationManager.isRecoveryMode()) {
            return;
        }
        // Listeners get onStart only on the first call outside recovery mode; later calls only set
        // the flag again.
        synchronized (listeners) {
            if (!started) {
                for (Listener listener : listeners) {
                    listener.onStart();
                }
            }
            started = true;
        }
    }

    /**
     * @return {@code true} if {@link #start()} has been called at least once outside of the recovery mode
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * @return {@code true} if anything is queued
     */
    public boolean hasQueuedTasks() {
        return !tasks.isEmpty();
    }

    /**
     * Add a listener.
     *
     * @param listener the listener to inform
     */
    public void addListener(Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    private class Worker extends Thread {

        public Worker() {
            super("StoreWorker");
            // As a daemon thread the worker does not keep the JVM alive, so pending tasks are
            // dropped on shutdown.
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                Task task = null;
                try {
                    task = tasks.take();
                    // keep the running task in the queue until it is finished
                    tasks.push(task);
                    if (task != null) {
                        // Runs the task under the account of the user who created it, not under
                        // the worker thread's own identity.
                        try (UserAccountScope scope = UserAccountScope.create(task.getUserAccountID())) {
                            if (task.get().booleanValue()) {
                                getInstance().start();
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Every failure, including Errors, is caught so the single worker thread keeps
                    // running; the UI connection is told only when a client ID was given.
                    LogManager.getConfigLogger().error(e);
                    if (task != null) {
                        String clientID = task.getClientID();
                        if (!StringFunctions.isEmpty(clientID)) {
                            String message = StringFunctions.getUserFriendlyErrorMessage(e);
                            WebSocketEventHandler.getInstance().sendEvent(clientID, () -> new WebSocketEventData("error", message));
                        }
                    }
                } finally {
                    // Removes the head, which is the running task pushed back above, because
                    // enqueue only appends at the tail.
                    tasks.poll();
                    notifyChanged();
                }
                // Reports idle only once the finished task has been removed and nothing else is
                // waiting.
                synchronized (listeners) {
                    if (tasks.isEmpty()) {
                        for (Listener listener : listeners) {
                            listener.onBusyChanged(false);
                        }
                    }
                }
            }
        }
    
    }

    /**
     * Let the listeners know that something changed.
     */
    public void notifyChanged() {
        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.onChanged();
            }
        }
    }

}
