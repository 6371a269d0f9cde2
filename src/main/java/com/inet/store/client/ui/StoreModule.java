/*
 * Describes the store as an Angular module with a localized title and description, the "/store"
 * path, a fixed color and an icon picked by requested size. The required permission depends on the
 * plugin configuration: a public store returns no permission, and any other store requires the
 * configuration permission. The module is not internal, stays available in recovery mode and
 * cannot be blocked by a veto.
 */
package com.inet.store.client.ui;

import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.internal.PluginConfigManager;

import java.net.URL;

/**
 * Descriptor for the Plugin-Store.
 */
public class StoreModule extends AngularModule
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.title" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath()
    {
        return "/store";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.description" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getBigIconUrl( int size )
    {
        // Picks the smallest bundled icon that is at least the requested size. For example, 40
        // passes the 16 and 32 checks and gets the 48 pixel image, and any size above 256 gets the
        // 512 pixel image.
        if( size <= 16 )
        {
            return getClass().getResource( "/com/inet/store/client/images/store_16.png" );
        }
        if( size <= 32 )
        {
            return getClass().getResource( "/com/inet/store/client/images/store_32.png" );
        }
        if( size <= 48 )
        {
            return getClass().getResource( "/com/inet/store/client/images/store_48.png" );
        }
        if( size <= 96 )
        {
            return getClass().getResource( "/com/inet/store/client/images/store_96.png" );
        }
        if( size <= 128 )
        {
            return getClass().getResource( "/com/inet/store/client/images/store_128.png" );
        }
        if( size <= 256 )
        {
            return getClass().getResource( "/com/inet/store/client/images/store_256.png" );
        }
        return getClass().getResource( "/com/inet/store/client/images/store_512.png" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInternal()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Permission getRequiredPermission()
    {
        // The public store setting is read from the configuration manager on every call and not
        // cached in this module.
        if( PluginConfigManager.getInstance().isPublicStore() )
        {
            return null;
        }
        else
        {
            return Permission.CONFIGURATION;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColor()
    {
        return "#56b53c";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean availableInRecovery()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean blockableByVeto()
    {
        return false;
    }
}
