// Stand-in for the host platform: the registered web UI modules by path.
package com.inet.remote.gui;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

public class ModuleManager
{
    private static final ModuleManager INSTANCE = new ModuleManager();

    private final Map<String, IModule> modules = new ConcurrentSkipListMap<>();

    public static ModuleManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Host side: adds a module; a module with the same path is replaced.
     * @param module the module
     */
    public void register( IModule module )
    {
        modules.put( module.getPath(), module );
    }

    /**
     * @return the paths of all modules, sorted
     */
    public Set<String> getPaths()
    {
        return modules.keySet();
    }

    /**
     * @param path the path of the module
     * @return the module or null
     */
    public IModule getModule( String path )
    {
        return modules.get( path );
    }
}
