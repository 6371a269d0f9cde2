// Stand-in for the host platform: makes the notification of one id; a new notification is made once per period key.
package com.inet.notification;

import com.inet.id.GUID;

public abstract class PermissionNotificationGenerator
{
    /**
     * @return the period; a different value gives a new notification, null for one notification only
     */
    public abstract String getPeriodKey();

    /**
     * @return the id of the generator
     */
    public abstract GUID getId();

    /**
     * @return the extension name of the NotificationGroup
     */
    public abstract String getGroupingKey();

    /**
     * @return the notification for the current period
     */
    public abstract Notification createNotification();
}
