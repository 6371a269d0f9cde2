// Stand-in for the host platform: a context sensitive help entry (key, help id, needed permission); it can hold sub providers.
package com.inet.plugin.help;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;

public class HelpProviderImpl implements HelpProviderContainer
{
    private final String key;

    private final int helpId;

    private final Permission permission;

    private final List<HelpProviderImpl> children = new CopyOnWriteArrayList<>();

    /**
     * @param key the key of the help
     * @param helpId the id of the help page
     * @param permission the permission a user needs to see this help
     */
    public HelpProviderImpl( @Nonnull String key, int helpId, Permission permission )
    {
        this.key = key;
        this.helpId = helpId;
        this.permission = permission;
    }

    public @Nonnull String getKey()
    {
        return key;
    }

    public int getHelpId()
    {
        return helpId;
    }

    public Permission getPermission()
    {
        return permission;
    }

    /**
     * Adds a sub provider; this lets a provider serve as the container that HelpProviderContainer extensions fill.
     */
    @Override
    public void add( @Nonnull HelpProviderImpl provider )
    {
        children.add( provider );
    }

    public @Nonnull List<HelpProviderImpl> getChildren()
    {
        return children;
    }
}
