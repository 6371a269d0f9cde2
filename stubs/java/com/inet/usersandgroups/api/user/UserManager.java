// Stand-in for the host platform: the users; this host has one local user.
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;

public class UserManager
{
    /** Host side: the id of the single local user */
    public static final GUID LOCAL_USER_ID = GUID.valueOf( "localhostuser000000000000" );

    private static final UserManager INSTANCE = new UserManager();

    public static UserManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * @return the user of the current scope, else the local user
     */
    public GUID getCurrentUserAccountID()
    {
        GUID id = UserAccountScope.currentUserAccountId();
        return id != null ? id : LOCAL_USER_ID;
    }
}
