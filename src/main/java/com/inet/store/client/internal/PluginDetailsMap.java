/*
 * Read-only map view over one PluginMergedDetails that answers a fixed set of string keys by
 * calling the matching getter on each lookup, so values reflect the details object at call time.
 * Only get and containsKey work; entrySet throws, so size, iteration and other AbstractMap
 * operations built on it fail.
 */
package com.inet.store.client.internal;

import com.inet.store.client.shared.PluginMergedDetails;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PluginDetailsMap extends AbstractMap<String, Object> {

    private final PluginMergedDetails details;

    PluginDetailsMap( PluginMergedDetails details )
    {
        super();
        this.details = details;
    }

    @Override
    public Object get( Object key )
    {
        // The key is cast to String, so a key of another type throws ClassCastException and a null
        // key throws NullPointerException in the switch.
        switch( (String)key ) {
            case "id":
                return details.getId();
            case "name":
                return details.getName();
            case "description":
                return details.getDescription();
            case "category.primary":
                List<String> categories = details.getCategories();
                return categories.size() > 0 ? categories.get( 0 ) : null;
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
    public boolean containsKey( Object key )
    {
        // Reports every key as present, even unknown ones for which get returns null.
        return true;

    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet()
    {
        throw new UnsupportedOperationException();
    }

}
