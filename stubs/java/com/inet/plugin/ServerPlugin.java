// Stand-in for the host platform: the start class of a plug-in; the host calls registerHelp, registerExtension, then init.
package com.inet.plugin;

public interface ServerPlugin
{
    default void registerHelp( HelpProviderContainer helpProviderContainer )
    {
        // no help by default
    }

    void registerExtension( ServerPluginManager spm );

    void init( ServerPluginManager spm );

    default void reset()
    {
        // nothing by default
    }

    default void restart()
    {
        // nothing by default
    }
}
