package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.store.client.StoreNotificationGroup;
import com.inet.store.client.internal.PluginConfigManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The host as start.sh runs it: a JVM of its own with a process starter, which ends for a restart; then the next start
 * in this JVM, without a starter, on the same data folder.
 */
public class StarterRestartTest
{
    @Test
    public void restartKeepsTheUpdateNotificationAndOnlyAStarterCanRestart() throws Exception
    {
        File dataDir = Files.createTempDirectory( "hostdata" ).toFile();
        Process first = TestHost.startProcess( dataDir, "-Dhost.processstarter=true" );
        String title = PluginConfigManager.MSG.getMsg( "notification.pluginupdate.title" );
        try
        {
            String url = TestHost.processUrl( first, dataDir );
            assertTrue( TestHost.requestTo( url + "store?method=store.initialize", "{}" ).contains( "\"canRestart\":true" ) );
            TestHost.requestTo( url + "store?method=store.updatenow", "{}" );
            for( int i = 0; i < 100 && !TestHost.requestTo( url, null ).contains( title ); i++ )
            {
                Thread.sleep( 100 );
            }
            TestHost.requestTo( url + "store?method=store.restart", "{}" );
            assertTrue( first.waitFor( 20, TimeUnit.SECONDS ) );
            assertEquals( 3, first.exitValue() );
        }
        finally
        {
            first.destroy();
        }

        // the next start still shows the update notification of the installed demo.exporter under the store's group
        System.setProperty( "host.datadir", dataDir.toString() );
        String menu = TestHost.request( "", null );
        assertTrue( menu.contains( "<h2>" + new StoreNotificationGroup().getDisplayName() + "</h2>" ), menu );
        assertTrue( menu.contains( "<a href=\"store/installed\">" + title + "</a>" ), menu );
        assertTrue( TestHost.request( "store?method=store.initialize", "{}" ).contains( "\"canRestart\":false" ) );
    }
}
