// Stand-in for the host platform: the registry of extensions (instances registered per extension type).
package com.inet.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DynamicExtensionManager
{
    private static volatile DynamicExtensionManager instance;

    private final Map<Class<?>, List<Object>> extensions = new ConcurrentHashMap<>();

    /**
     * @return the registry of the host (the ServerPluginManager once it is created)
     */
    public static DynamicExtensionManager getInstance()
    {
        return instance;
    }

    /**
     * Host side: makes the given registry the instance.
     * @param manager the registry
     */
    protected static void setInstance( DynamicExtensionManager manager )
    {
        instance = manager;
    }

    /**
     * @param type the extension type
     * @param extension the instance
     * @param <T> the extension type
     */
    public <T> void register( @Nonnull Class<T> type, @Nonnull T extension )
    {
        extensions.computeIfAbsent( type, t -> new CopyOnWriteArrayList<>() ).add( type.cast( extension ) );
    }

    /**
     * @param type the extension type
     * @param <T> the extension type
     * @return all instances registered for this type, in the order of registration
     */
    public @Nonnull <T> List<T> get( @Nonnull Class<T> type )
    {
        List<T> result = new ArrayList<>();
        for( Object extension : extensions.getOrDefault( type, List.of() ) )
        {
            result.add( type.cast( extension ) );
        }
        return result;
    }

    /**
     * @param type the extension type
     * @param <T> the extension type
     * @return the only instance of this type
     * @throws IllegalStateException if there is none or more than one
     */
    public @Nonnull <T> T getSingleInstance( @Nonnull Class<T> type )
    {
        T result = getOptionalInstance( type );
        if( result == null )
        {
            throw new IllegalStateException( "No extension registered for " + type.getName() );
        }
        return result;
    }

    /**
     * @param type the extension type
     * @param <T> the extension type
     * @return the only instance of this type, or null if there is none
     * @throws IllegalStateException if there is more than one
     */
    public @Nullable <T> T getOptionalInstance( @Nonnull Class<T> type )
    {
        List<T> list = get( type );
        if( list.size() > 1 )
        {
            throw new IllegalStateException( list.size() + " extensions registered for " + type.getName() );
        }
        return list.isEmpty() ? null : list.get( 0 );
    }
}
