/*
 * Serves "store.executeaction": unless the store is public, each requested action becomes one
 * TaskQueue task per plugin id, created with that id and the request's client id. The keys
 * "install", "uninstall", "uninstallupdates", "activate" and "deactivate" are handled and any
 * other key is ignored. The method only enqueues; the plugin work happens when the queue runs a
 * task through get, which delegates to execute. The response is always empty.
 */
package com.inet.store.client.ui.handler;

import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.internal.TaskQueue;
import com.inet.store.client.ui.data.ExecuteActionRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Queues the requested plugin actions as tasks.
 */
public class ExecuteActionMethod extends ServiceMethod<ExecuteActionRequest, Void>
{

    /**
     * @inheritDoc
     */
    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, ExecuteActionRequest data )
        throws IOException
    {
        // The check comes before any task is queued, so a public store rejects the whole request
        // and enqueues nothing.
        if( PluginConfigManager.getInstance().isPublicStore() )
        {
            throw new ClientMessageException( PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.error.notallowed" ) );
        }
        Map<String, List<String>> actions = data.getActions();
        // Captured as finals for the anonymous tasks; the beta flag and version only affect
        // installs.
        final boolean betaVersions = data.isBetaVersions();
        final String version = data.getVersion();
        String clientID = data.getClientID();
        // Entries are handled in the map's iteration order and plugin ids in list order, each
        // becoming its own task.
        for( Map.Entry<String, List<String>> action : actions.entrySet() )
        {
            switch( action.getKey() )
            {
                case "install":
                    for( final String pluginId : action.getValue() )
                    {
                        // Install downloads the plugin for the requested beta flag and version,
                        // then activates it.
                        TaskQueue.getInstance().enqueue( new TaskQueue.Task( pluginId, clientID )
                        {
                            public Boolean execute()
                            {
                                try
                                {
                                    PluginConfigManager.getInstance().downloadPlugin( pluginId, betaVersions, version );
                                    PluginConfigManager.getInstance().activate( pluginId );
                                }
                                catch( IOException e )
                                {
                                    // A download or activation IOException is logged and rethrown
                                    // as a ClientMessageException with a user-friendly message, so
                                    // activation never follows a failed download.
                                    LogManager.getApplicationLogger().error( e );
                                    throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
                                }
                                return Boolean.TRUE;
                            }

                            // get only delegates to execute, so the queue receives the same
                            // Boolean.
                            @Override
                            public Object get()
                            {
                                return execute();
                            }
                        } );
                    }
                    break;
                case "uninstall":
                    for( final String pluginId : action.getValue() )
                    {
                        TaskQueue.getInstance().enqueue( new TaskQueue.Task( pluginId, clientID )
                        {
                            public Boolean execute()
                            {
                                // Uninstall deactivates first and then removes the plugin, passing
                                // false; "uninstallupdates" below passes true and skips
                                // deactivation.
                                PluginConfigManager.getInstance().deactivate( pluginId );
                                PluginConfigManager.getInstance().uninstallPlugin( pluginId, false );
                                return Boolean.TRUE;
                            }

                            @Override
                            public Object get()
                            {
                                return execute();
                            }
                        } );
                    }
                    break;
                case "uninstallupdates":
                    for( final String pluginId : action.getValue() )
                    {
                        TaskQueue.getInstance().enqueue( new TaskQueue.Task( pluginId, clientID )
                        {
                            public Boolean execute()
                            {
                                PluginConfigManager.getInstance().uninstallPlugin( pluginId, true );
                                return Boolean.TRUE;
                            }

                            @Override
                            public Object get()
                            {
                                return execute();
                            }
                        } );
                    }
                    break;
                case "activate":
                    for( final String pluginId : action.getValue() )
                    {
                        TaskQueue.getInstance().enqueue( new TaskQueue.Task( pluginId, clientID )
                        {
                            public Boolean execute()
                            {
                                // Unlike install and uninstall, activate and deactivate return the
                                // manager's own Boolean result instead of always TRUE.
                                return PluginConfigManager.getInstance().activate( getPluginId() );
                            }

                            @Override
                            public Object get()
                            {
                                return execute();
                            }
                        } );
                    }
                    break;
                case "deactivate":
                    for( final String pluginId : action.getValue() )
                    {
                        TaskQueue.getInstance().enqueue( new TaskQueue.Task( pluginId, clientID )
                        {
                            public Boolean execute()
                            {
                                return PluginConfigManager.getInstance().deactivate( getPluginId() );
                            }

                            @Override
                            public Object get()
                            {
                                return execute();
                            }
                        } );
                    }
                    break;
                // Unknown action keys are skipped without error.
                default:
                    break;
            }
        }
        // Task failures are not reported here; they only surface when the queue executes the
        // tasks.
        return null;
    }

    /**
     * @inheritDoc
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
    * @inheritDoc
    */
    @Override
    public String getMethodName()
    {
        return "store.executeaction";
    }

}
