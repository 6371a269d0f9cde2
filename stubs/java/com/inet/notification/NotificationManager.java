// Stand-in for the host platform: keeps the generators and their current notifications in memory.
package com.inet.notification;

import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class NotificationManager
{
    private static final NotificationManager INSTANCE = new NotificationManager();

    private final Map<GUID, PermissionNotificationGenerator> generators = new HashMap<>();

    /** the current notification of each generator */
    private final Map<GUID, Notification> notifications = new LinkedHashMap<>();

    /** the state of each generator: the period key its last notification was made for */
    private final Map<GUID, String> periodKeys = new HashMap<>();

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
        generators.put( id, generator );
        String periodKey = generator.getPeriodKey();
        if( !periodKeys.containsKey( id ) || !Objects.equals( periodKeys.get( id ), periodKey ) )
        {
            notifications.put( id, generator.createNotification() );
            periodKeys.put( id, periodKey );
        }
    }

    /**
     * Removes a generator and its current notification.
     * @param id the id of the generator
     */
    public synchronized void unregisterGenerator( GUID id )
    {
        generators.remove( id );
        notifications.remove( id );
    }

    /**
     * Forgets for which period the generator made its last notification.
     * @param id the id of the generator
     */
    public synchronized void clearGeneratorState( GUID id )
    {
        periodKeys.remove( id );
    }

    /**
     * Host side.
     * @param groupingKey the grouping key, null for all
     * @return the current notifications, oldest first
     */
    public synchronized List<Notification> getNotifications( String groupingKey )
    {
        List<Notification> result = new ArrayList<>();
        notifications.forEach( ( id, notification ) -> {
            PermissionNotificationGenerator generator = generators.get( id );
            if( groupingKey == null || ( generator != null && groupingKey.equals( generator.getGroupingKey() ) ) )
            {
                result.add( notification );
            }
        } );
        return result;
    }
}
