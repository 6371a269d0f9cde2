// Stand-in for the host platform: tells the setup which plug-ins to activate or remove.
package com.inet.setupwizard.basicsteps.plugins;

import java.util.List;
import java.util.Map;

public interface PluginActivationInformation
{
    /**
     * @param allPlugins the known plug-in ids mapped to their active state
     * @return the ids of the plug-ins to activate, may be null
     */
    List<String> getPluginsToActivate( Map<String, Boolean> allPlugins );

    /**
     * @param allPlugins the known plug-in ids mapped to their active state
     * @return the ids of the plug-ins to remove, may be null
     */
    List<String> getPluginsToRemove( Map<String, Boolean> allPlugins );
}
