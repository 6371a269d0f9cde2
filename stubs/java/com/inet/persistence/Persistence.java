// Stand-in for the host platform: the host's persistent storage, as files below <datadir>/persistence/.
package com.inet.persistence;

import java.nio.file.Path;

public class Persistence
{
    private static final Persistence INSTANCE = new Persistence();

    private final Path root = Path.of( System.getProperty( "host.datadir", "hostdata" ), "persistence" ).toAbsolutePath();

    public static Persistence getInstance()
    {
        return INSTANCE;
    }

    /**
     * @return the persistence that is also available in recovery mode; the same data folder here
     */
    public static Persistence getRecoveryEnabledInstance()
    {
        return INSTANCE;
    }

    /**
     * @return true, the entries are files
     */
    public static boolean isFilePersistence()
    {
        return true;
    }

    /**
     * @param path a relative path with '/' as separator
     * @return the entry
     */
    public PersistenceEntry resolve( String path )
    {
        return new PersistenceEntry( root, "" ).resolve( path );
    }
}
