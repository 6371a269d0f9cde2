// Stand-in for the host platform: the system permissions a user can have.
package com.inet.permissions;

public enum Permission
{
    /** may change the server configuration and install plug-ins */
    CONFIGURATION
}
