/*
 * Callback notified of store changes and of work starting or stopping.
 */
package com.inet.store.client.internal;

public interface StoreCallback {
	
    void onStoreChanged();

    void setWorking( boolean working );

}
