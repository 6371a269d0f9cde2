// Stand-in for the host platform: a piece of work the plug-in manager runs for a plug-in.
package com.inet.plugin;

@FunctionalInterface
public interface Executable
{
    void execute();
}
