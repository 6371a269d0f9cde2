/*
 * Tests a host started on a prepared temporary data folder. The folder holds a config with the old
 * interval key and a leftover changes file. The ordered tests check that the start migrated and
 * cleaned these, that store.savesettings writes the configuration and drives the update-check
 * notification, and that store.restart exits with code 3. They also check that a fresh
 * ServerPluginManager on the same folders sees the installed and uninstalled plug-ins. The static
 * dataDir is shared by all three tests.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.internal.NodeRestarter;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.store.client.StoreNotificationGroup;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.internal.StoreWorker;
import com.inet.store.client.shared.AvailableState;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The start cleans up what an older start left, store.savesettings changes the update check, and store.restart leaves the
 * plug-in dir as the actions left it. The restart test creates the next start's ServerPluginManager, so it runs last.
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
public class RestartAndSettingsTest
{
    private static File dataDir;

    @BeforeAll
    static void start() throws Exception
    {
        dataDir = Files.createTempDirectory( "hostdata" ).toFile();
        // The old key updatecheck.intervall with MONTHLY is what the start is expected to migrate.
        Files.writeString( new File( dataDir, "config.properties" ).toPath(), "updatecheck.intervall=MONTHLY\n" );
        // This leftover file under persistence/.changes is what the start is expected to delete.
        File changes = new File( dataDir, "persistence/.changes/old" );
        changes.getParentFile().mkdirs();
        Files.writeString( changes.toPath(), "left from an older version" );
        // StartHost reads host.datadir when it is built, so the property must be set before
        // TestHost.get() starts the host.
        System.setProperty( "host.datadir", dataDir.toString() );
        TestHost.get();
    }

    @Test
    @Order( 1 )
    public void startMigratesIntervalAndRemovesChanges() throws Exception
    {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        // MONTHLY is expected to become an interval of "14" under the new key, and the old key
        // must be gone.
        assertEquals( "14", config.get( "store.updateinterval" ) );
        assertNull( config.get( "updatecheck.intervall" ) );
        File changes = new File( dataDir, "persistence/.changes" );
        // The cleanup can finish after the start, so the test polls up to 100 × 50 ms, which is 5
        // s, before asserting.
        for( int i = 0; i < 100 && changes.exists(); i++ )
        {
            Thread.sleep( 50 );
        }
        assertFalse( changes.exists() );
    }

    @Test
    @Order( 2 )
    public void saveSettingsKeepsThemAndTheUpdateCheckFollows() throws Exception
    {
        // the update check finds an update of the installed demo.exporter and notifies
        PluginConfigManager.getInstance().blockingUpdate();
        // The notifications are looked up by the extension name of the store's notification group.
        String group = new StoreNotificationGroup().getExtensionName();
        String title = PluginConfigManager.MSG.getMsg( "notification.pluginupdate.title" );
        assertTrue( NotificationManager.getInstance().getNotifications( group ).stream().map( Notification::getTitle ).anyMatch( title::equals ) );

        // An updateInterval of 0 turns the update check off, and it is saved as the string "0".
        assertEquals( "200 null", TestHost.request( "store?method=store.savesettings", "{\"updateInterval\":0,\"betaVersions\":true}" ) );
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        assertEquals( "0", config.get( "store.updateinterval" ) );
        assertEquals( "true", config.get( "store.betaversions" ) );
        assertEquals( Boolean.TRUE, PluginConfigManager.STORE_BETAVERSION.get() );
        // no update check any more: its notification is gone
        assertFalse( NotificationManager.getInstance().getNotifications( group ).stream().map( Notification::getTitle ).anyMatch( title::equals ) );
        // Turns the check back on at 3 with beta versions off, and STORE_UPDATEINTERVAL must read
        // that as the Integer 3.
        assertEquals( "200 null", TestHost.request( "store?method=store.savesettings", "{\"updateInterval\":3,\"betaVersions\":false}" ) );
        assertEquals( Integer.valueOf( 3 ), PluginConfigManager.STORE_UPDATEINTERVAL.get() );
    }

    @Test
    @Order( 3 )
    public void restartEndsWithCode3AndTheNextStartReadsThePluginDir() throws Exception
    {
        // Loads the store data first, so that both actions find their plug-ins.
        PluginConfigManager.getInstance().blockingUpdate();
        TestHost.request( "store?method=store.executeaction", "{\"actions\":{\"install\":[\"demo.notes\"],\"uninstall\":[\"demo.exporter\"]}}" );
        // Waits up to 200 × 50 ms, which is 10 s, until the worker has no tasks, because restart
        // must see the finished plug-in dir.
        for( int i = 0; i < 200 && StoreWorker.getInstance().hasPendingTasks(); i++ )
        {
            Thread.sleep( 50 );
        }
        CompletableFuture<Integer> exitCode = new CompletableFuture<>();
        // Takes the exit code instead of letting the restart end the test JVM.
        NodeRestarter.setExit( exitCode::complete );
        assertEquals( "200 null", TestHost.request( "store?method=store.restart", "{}" ) );
        assertEquals( Integer.valueOf( 3 ), exitCode.get( 10, TimeUnit.SECONDS ) );

        // the next start
        ServerPluginManager spm = ServerPluginManager.create( List.of( new File( dataDir, "shipped-plugins" ), new File( dataDir, "plugins" ) ), StartHost.CORE_VERSION );
        assertEquals( "25.10.1", spm.getPluginDescription( "demo.notes" ).getVersionString() );
        assertNull( spm.getPluginDescription( "demo.exporter" ) );
        // A new PluginConfigManager, not getInstance(), is what the next start's states are read
        // from.
        PluginConfigManager next = new PluginConfigManager();
        assertEquals( AvailableState.Activated, next.getPlugin( "demo.notes", false, null ).getAvailableState() );
        // The uninstalled demo.exporter is offered again as installable from the store.
        assertEquals( AvailableState.Installable, next.getPlugin( "demo.exporter", false, null ).getAvailableState() );
    }
}
