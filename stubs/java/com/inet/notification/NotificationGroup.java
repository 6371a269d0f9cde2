// Stand-in for the host platform: a group notifications are sorted into (by the grouping key of their generator).
package com.inet.notification;

import com.inet.config.structure.model.LocalizedKey;

import java.net.URL;

public interface NotificationGroup
{
    /**
     * @return the grouping key, e.g. "notificationgroup.store"
     */
    String getExtensionName();

    /**
     * @return the parent group or null
     */
    LocalizedKey getParentGroup();

    String getDisplayName();

    URL getIconURL();

    /**
     * @return true if the notifications of this group are shown in the browser unless the user turns them off
     */
    boolean isDefaultActiveForWebnotifications();

    /**
     * @return true if the current user may turn the group on or off
     */
    boolean canBeConfiguredByUser();
}
