// Stand-in for the host platform: an application of the web UI; the host lists it in its menu.
package com.inet.remote.gui;

import com.inet.permissions.Permission;

import java.net.URL;

public interface IModule
{
    /**
     * @return the display name
     */
    String getName();

    /**
     * @return the path the module is served at, e.g. "/store"; the menu links to it
     */
    String getPath();

    /**
     * @return a short description
     */
    String getDescription();

    /**
     * @param size the wanted size in pixels
     * @return the icon for this size
     */
    URL getBigIconUrl( int size );

    /**
     * @return true if the module is not shown in the menu
     */
    boolean isInternal();

    /**
     * @return the permission needed to see the module, null if none
     */
    Permission getRequiredPermission();

    /**
     * @return the colour of the menu entry, e.g. "#56b53c"
     */
    String getColor();

    /**
     * @return true if the module is offered in recovery mode
     */
    boolean availableInRecovery();

    /**
     * @return true if another extension may block the module
     */
    boolean blockableByVeto();
}
