/*
 * Replaces the legacy "updatecheck.intervall" setting with a numeric value under the plugin's
 * update-interval key, then clears the legacy key.
 */
package com.inet.store.client.internal;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.store.client.PluginStoreClientPlugin;

public class UpdateIntervalMigrator implements ConfigurationMigrator {

    @Override
    public void migrate( Configuration configuration )
    {
        // It was an enum, now it is stored as an integer value
        String interval = configuration.get( "updatecheck.intervall" );
        if( interval != null ) {
            // Mapping: NEVER to "0", TWELVE_HOURS to "1", WEEKLY to "7", MONTHLY to "14"; any
            // other value writes nothing new.
            switch( interval ) {
                case "NEVER":
                    configuration.put( PluginStoreClientPlugin.KEY_STORE_UPDATEINTERVAL, "0" );
                    break;
                case "TWELVE_HOURS":
                    configuration.put( PluginStoreClientPlugin.KEY_STORE_UPDATEINTERVAL, "1" );
                    break;
                case "WEEKLY":
                    configuration.put( PluginStoreClientPlugin.KEY_STORE_UPDATEINTERVAL, "7" );
                    break;
                case "MONTHLY":
                    configuration.put( PluginStoreClientPlugin.KEY_STORE_UPDATEINTERVAL, "14" );
                    break;
            }
            // The legacy key is cleared for every non-null value, recognized or not, so a later
            // run finds null and does nothing.
            configuration.put( "updatecheck.intervall", null );
        }
    }

}
