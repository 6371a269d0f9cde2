// Stand-in for the host platform: runs code of the current thread as a given user (or privileged) until closed.
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;

public class UserAccountScope implements AutoCloseable
{
    private static final ThreadLocal<UserAccountScope> CURRENT = new ThreadLocal<>();

    private final GUID userAccountId;

    private final boolean privileged;

    private final UserAccountScope previous;

    private UserAccountScope( GUID userAccountId, boolean privileged )
    {
        this.userAccountId = userAccountId;
        this.privileged = privileged;
        previous = CURRENT.get();
        CURRENT.set( this );
    }

    /**
     * @param userAccountId the user to run as
     * @return the scope; close it to return to the previous user
     */
    public static UserAccountScope create( GUID userAccountId )
    {
        return new UserAccountScope( userAccountId, false );
    }

    /**
     * @return a scope with all permissions for the current user; close it to end them
     */
    public static UserAccountScope createPrivileged()
    {
        return new UserAccountScope( UserManager.getInstance().getCurrentUserAccountID(), true );
    }

    /**
     * @return the user of the innermost open scope of the current thread, null if none
     */
    static GUID currentUserAccountId()
    {
        UserAccountScope scope = CURRENT.get();
        return scope != null ? scope.userAccountId : null;
    }

    /**
     * Host side.
     * @return true if the innermost open scope of the current thread is privileged
     */
    public static boolean isPrivilegedThread()
    {
        UserAccountScope scope = CURRENT.get();
        return scope != null && scope.privileged;
    }

    @Override
    public void close()
    {
        if( previous == null )
        {
            CURRENT.remove();
        }
        else
        {
            CURRENT.set( previous );
        }
    }
}
