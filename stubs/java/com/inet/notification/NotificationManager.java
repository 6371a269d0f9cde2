// Stand-in for the host platform: keeps what the notification generators made in the persistence (notifications/state.json).
package com.inet.notification;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class NotificationManager
{
    private static final NotificationManager INSTANCE = new NotificationManager();

    private static final String STATE = "notifications/state.json";

    /** by generator id: its state and current notification; read from the persistence on first use, so it outlives a restart */
    private Map<String, Entry> entries;

    /**
     * The state of a generator: the period key its last notification was made for, and that notification while it is shown.
     */
    private static class Entry
    {
        private String periodKey;

        private String groupingKey;

        private Notification notification;
    }

    public static NotificationManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Adds or replaces a generator; it makes a notification unless one was already made for its period key.
     * @param generator the generator
     */
    public synchronized void registerGenerator( PermissionNotificationGenerator generator )
    {
        GUID id = generator.getId();
        String periodKey = generator.getPeriodKey();
        Entry entry = entries().get( id.toString() );
        if( entry == null || !Objects.equals( entry.periodKey, periodKey ) )
        {
            entry = new Entry();
            entry.periodKey = periodKey;
            entry.groupingKey = generator.getGroupingKey();
            entry.notification = generator.createNotification();
            entries.put( id.toString(), entry );
            save();
        }
    }

    /**
     * Removes the current notification of a generator; its state stays.
     * @param id the id of the generator
     */
    public synchronized void unregisterGenerator( GUID id )
    {
        Entry entry = entries().get( id.toString() );
        if( entry != null && entry.notification != null )
        {
            entry.notification = null;
            save();
        }
    }

    /**
     * Forgets for which period the generator made its last notification, and that notification.
     * @param id the id of the generator
     */
    public synchronized void clearGeneratorState( GUID id )
    {
        if( entries().remove( id.toString() ) != null )
        {
            save();
        }
    }

    /**
     * Host side.
     * @param groupingKey the grouping key, null for all
     * @return the current notifications, oldest first
     */
    public synchronized List<Notification> getNotifications( String groupingKey )
    {
        List<Notification> result = new ArrayList<>();
        for( Entry entry : entries().values() )
        {
            if( entry.notification != null && ( groupingKey == null || groupingKey.equals( entry.groupingKey ) ) )
            {
                result.add( entry.notification );
            }
        }
        return result;
    }

    private Map<String, Entry> entries()
    {
        if( entries == null )
        {
            entries = new LinkedHashMap<>();
            try( InputStream in = Persistence.getInstance().resolve( STATE ).getInputStream() )
            {
                if( in != null )
                {
                    Map<String, Entry> stored = new Json().fromJson( new InputStreamReader( in, StandardCharsets.UTF_8 ),
                                                                     new JsonParameterizedType( Map.class, new Type[] { String.class, Entry.class } ) );
                    entries.putAll( stored );
                }
            }
            catch( IOException | RuntimeException e )
            {
                LogManager.getConfigLogger().warn( e );
            }
        }
        return entries;
    }

    private void save()
    {
        try
        {
            byte[] json = new Json().toJson( entries ).getBytes( StandardCharsets.UTF_8 );
            Persistence.getInstance().resolve( STATE ).setInputStream( new ByteArrayInputStream( json ) );
        }
        catch( IOException e )
        {
            LogManager.getConfigLogger().error( e );
        }
    }
}
