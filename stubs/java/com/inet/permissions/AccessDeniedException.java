// Stand-in for the host platform: the current user lacks a permission; the servlet answers it as HTTP 403.
package com.inet.permissions;

public class AccessDeniedException extends RuntimeException
{
    private final Permission permission;

    /**
     * @param permission the missing permission
     */
    public AccessDeniedException( Permission permission )
    {
        super( "Access denied: missing permission " + permission );
        this.permission = permission;
    }

    public Permission getPermission()
    {
        return permission;
    }
}
