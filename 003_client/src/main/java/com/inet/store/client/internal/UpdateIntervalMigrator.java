/*
 * Converts the legacy update check setting into the numeric update interval key, then clears the
 * legacy key, so a second run finds nothing to migrate.
 */
package com.inet.store.client.internal;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.store.client.PluginStoreClientPlugin;

/**
 * Migrate the legacy update check interval setting to the new update interval config key.
 */
public class UpdateIntervalMigrator implements ConfigurationMigrator {

    @Override
    public void migrate(Configuration configuration) {
        // The legacy key must be spelled exactly as stored, including "intervall".
        String interval = configuration.get("updatecheck.intervall");
        // With no legacy value, the configuration is left unchanged.
        if (interval != null) {
            switch (interval) {
                case "NEVER":
                    configuration.put(PluginStoreClientPlugin.KEY_STORE_UPDATEINTERVAL, "0");
                    break;
                case "TWELVE_HOURS":
                    configuration.put(PluginStoreClientPlugin.KEY_STORE_UPDATEINTERVAL, "1");
                    break;
                case "WEEKLY":
                    configuration.put(PluginStoreClientPlugin.KEY_STORE_UPDATEINTERVAL, "7");
                    break;
                case "MONTHLY":
                    configuration.put(PluginStoreClientPlugin.KEY_STORE_UPDATEINTERVAL, "14");
                    break;
                // Unrecognized values write no new key.
                default:
                    // other values are not migrated
            }
            // Runs for every non-null legacy value, including unmapped ones, so the legacy setting
            // is dropped even when nothing new was written.
            configuration.put("updatecheck.intervall", null); // remove legacy
        }
    }
    
}
