package com.inet.store.client.internal;

/**
 * Listener for changes on plugins
 */
public interface PluginChangeListener
{
    /**
     * Refreshes the listener.
     */
    void refresh();

    /**
     * Sets the busy state.
     *
     * @param busy  the busy state
     */
    void setBusy( boolean busy );
}
