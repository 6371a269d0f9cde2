package com.inet.store.client;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.notification.NotificationGroup;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * The store notification group
 */
public class StoreNotificationGroup implements NotificationGroup
{

    /**
     * The static name of the extension.
     *
     * @return name of the extension
     */
    @Override
    public @Nonnull String getExtensionName()
    {
        // This name identifies the group and has to stay stable so it keeps matching earlier
        // registrations.
        return "notificationgroup.store";
    }

    /**
     * The localized store title.
     *
     * @return the name that is shown as notification group option
     */
    @Override
    public String getDisplayName()
    {
        return PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.title" );
    }

    /**
     * The icon of the store.
     *
     * @return the url of a icon for this group.
     */
    @Override
    public URL getIconURL()
    {
        // Returns null if the image resource is missing from the class path.
        return this.getClass().getResource( "/com/inet/store/client/images/store_32.png" );
    }

    /**
     * This group has no parent group.
     * 
     * @return null
     */
    @Override
    public LocalizedKey getParentGroup()
    {
        // Null marks this as a top level notification group.
        return null;
    }

    /**
     * This group is active by default.
     * 
     * @return true
     */
    @Override
    public boolean isDefaultActiveForWebnotifications()
    {
        return true;
    }

}
