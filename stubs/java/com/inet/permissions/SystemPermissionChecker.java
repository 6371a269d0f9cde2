// Stand-in for the host platform: the permissions of the current user; the host has one local user who has all permissions unless the host takes some away.
package com.inet.permissions;

import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.EnumSet;
import java.util.Set;

public class SystemPermissionChecker
{
    private static volatile Set<Permission> granted = EnumSet.allOf( Permission.class );

    /**
     * Host side: sets the permissions of the local user.
     * @param permissions the granted permissions, null for all
     */
    public static void setGranted( Set<Permission> permissions )
    {
        EnumSet<Permission> set = EnumSet.allOf( Permission.class );
        if( permissions != null )
        {
            set.retainAll( permissions );
        }
        granted = set;
    }

    /**
     * @param permission the permission
     * @return true if the current user has it; always true in a privileged scope
     */
    public static boolean checkAccess( Permission permission )
    {
        return UserAccountScope.isPrivilegedThread() || granted.contains( permission );
    }

    /**
     * @return true if the current user has all permissions
     */
    public static boolean isAdministrator()
    {
        return UserAccountScope.isPrivilegedThread() || granted.containsAll( EnumSet.allOf( Permission.class ) );
    }

    /**
     * @return true: this host always checks the system permissions
     */
    public static boolean isSystemPermissionsEnabled()
    {
        return true;
    }
}
