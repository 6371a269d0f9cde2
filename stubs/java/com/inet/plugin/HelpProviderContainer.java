// Stand-in for the host platform: takes the context sensitive help providers of the plug-ins.
package com.inet.plugin;

import javax.annotation.Nonnull;

import com.inet.plugin.help.HelpProviderImpl;

@FunctionalInterface
public interface HelpProviderContainer
{
    void add( @Nonnull HelpProviderImpl provider );
}
