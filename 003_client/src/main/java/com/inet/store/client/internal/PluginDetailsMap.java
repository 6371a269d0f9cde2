/*
 * Exposes a plugin's merged details as a read-only map with fixed string keys, so map-based
 * callers can read fields straight from the details object.
 */
package com.inet.store.client.internal;

import com.inet.store.client.shared.PluginMergedDetails;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Read-only map view of the metadata of a plugin.
 */
class PluginDetailsMap extends AbstractMap<String, Object> {

    private final PluginMergedDetails details;

    PluginDetailsMap(PluginMergedDetails details) {
        this.details = details;
    }

    @Override
    public Object get(Object key) {
        // The key is cast to String, so a non-String key throws ClassCastException, and a null key
        // makes the switch throw NullPointerException.
        switch ((String)key) {
        case "id":
            return details.getId();
        case "name":
            return details.getName();
        case "description":
            return details.getDescription();
        case "category":
            return details.getCategories();
        case "app":
            return details.getApp();
        case "version":
            return details.getVersion();
         case "flags":
             return details.getFlags();
        }
        return null;
    }

    @Override
    public boolean containsKey(Object key) {
        // Answers true for every key, including unknown ones whose get returns null.
        return true;
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        // AbstractMap builds size, iteration, equals and toString on this, so those calls throw
        // too.
        throw new UnsupportedOperationException();
    }

}
