// Stand-in for the host platform: an extension told by the plug-in manager when all plug-ins are initialized.
package com.inet.plugin;

public interface ServerPluginManagerListener
{
    void initFinished();
}
