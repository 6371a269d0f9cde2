/*
 * Describes the plugin store web notification group, with a localized title from the client
 * messages, the 32 pixel store icon, no parent group and activity by default.
 */
package com.inet.store.client;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.notification.NotificationGroup;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * The plugin store web notification group.
 */
public class StoreNotificationGroup implements NotificationGroup {

    @Nonnull
    @Override
    public String getExtensionName() {
        return "notificationgroup.store";
    }

    @Override
    public LocalizedKey getParentGroup() {
        return null; // no parent
    }

    @Override
    public String getDisplayName() {
        return PluginStoreClientPlugin.CLIENT_MSG.getMsg("store.title");
    }

    @Override
    public URL getIconURL() {
        return getClass().getResource("/com/inet/store/client/images/store_32.png");
    }

    @Override
    public boolean isDefaultActiveForWebnotifications() {
        return true;
    }

    @Override
    public boolean canBeConfiguredByUser() {
        // A user may configure this group only when the system configuration permission check
        // passes.
        return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
    }
}
