/*
 * Builds a fresh data folder whose plugins folder holds the installed demo.exporter sample and
 * minimal jsonrepository and updatecheck archives at 25.4.1. It records 25.4.100 as the last
 * migrated core version, routes the node restarter's exit code into a future and starts the host.
 * The tests then expect exit code 3, demo.exporter updated to 25.10.2 and active, and the other
 * two archives deleted and marked inactive. version() reads the version from an archive's
 * plugin.properties and is also used by SetupStepBranchesTest.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.internal.NodeRestarter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.shared.utils.Version;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start of a production host whose core changed from 25.4 to 25.10 runs the setup step.
 */
public class SetupStepUpdateTest
{
    /**
     * The plugins folder inside the temporary data folder; set once in start() and read by both
     * tests.
     */
    private static File pluginDir;

    /**
     * Completed by the exit hook set in start() rather than ending the JVM, so a test can read the
     * exit code.
     */
    private static final CompletableFuture<Integer> exitCode = new CompletableFuture<>();

    @BeforeAll
    static void start() throws Exception
    {
        // A new temporary data folder each run, so no plug-ins or configuration from an earlier
        // start are present.
        File dataDir = Files.createTempDirectory( "hostdata" ).toFile();
        System.setProperty( "host.datadir", dataDir.toString() );
        System.setProperty( "host.production", "true" );
        pluginDir = new File( dataDir, "plugins" );
        pluginDir.mkdirs();
        Files.copy( new File( "stubs/store/installed/demo.exporter.zip" ).toPath(), new File( pluginDir, "demo.exporter.zip" ).toPath() );
        for( String id : new String[] { "jsonrepository", "updatecheck" } )
        {
            // Each archive only names its id and version 25.4.1; the second test expects both to
            // be gone after the setup step.
            TestHost.zip( new File( pluginDir, id + ".zip" ), "id=" + id + "\nversion=25.4.1\n" );
        }
        // the last setup ran with the core 25.4
        SetupStep.setLastMigratedVersion( "inetcore", new Version( "25.4.100" ) );
        // The hook must be in place before TestHost.get(), since the restart is requested during
        // that start.
        NodeRestarter.setExit( exitCode::complete );
        TestHost.get();
    }

    @Test
    public void stepUpdatesInstalledPluginAndTheHostRestarts() throws Exception
    {
        // get waits at most 10 seconds and throws a TimeoutException if no restart has been
        // requested by then.
        assertEquals( Integer.valueOf( 3 ), exitCode.get( 10, TimeUnit.SECONDS ) );
        assertEquals( "25.10.2", version( new File( pluginDir, "demo.exporter.zip" ) ) );
        Map<?, ?> activated = ConfigurationManager.getInstance().getCurrent().getValue( ConfigKey.PLUGINS_ACTIVATED );
        assertEquals( Boolean.TRUE, activated.get( "demo.exporter" ) );
    }

    @Test
    public void activationInformationRemovesObsoletePlugins()
    {
        Map<?, ?> activated = ConfigurationManager.getInstance().getCurrent().getValue( ConfigKey.PLUGINS_ACTIVATED );
        for( String id : new String[] { "jsonrepository", "updatecheck" } )
        {
            assertFalse( new File( pluginDir, id + ".zip" ).exists(), id );
            // Each removed plug-in must stay in the activation map as FALSE; a missing key would
            // return null and fail.
            assertEquals( Boolean.FALSE, activated.get( id ), id );
        }
    }

    /**
     * @param zip a plug-in archive
     * @return the version in its plugin.properties
     */
    static String version( File zip ) throws Exception
    {
        // An archive without plugin.properties makes getEntry return null, and opening its stream
        // then fails.
        try( ZipFile file = new ZipFile( zip ); InputStream in = file.getInputStream( file.getEntry( "plugin.properties" ) ) )
        {
            Properties properties = new Properties();
            properties.load( in );
            // Returns null when plugin.properties has no version key.
            return properties.getProperty( "version" );
        }
    }
}
