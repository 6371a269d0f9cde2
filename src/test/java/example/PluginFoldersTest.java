/*
 * Tests the two plug-in folders, shipped-plugins and plugins, across a restart. Actions are posted
 * to store?method=... on a host. A restart shows up as exit code 3, and the next start is a
 * separate process that TestHost.startProcess runs on the same data folder. post cuts the
 * four-character status prefix off the response and parses the rest as JSON. details reads the
 * pluginDetails object from store.loadplugindetails, and execute posts actions and then polls this
 * JVM's StoreWorker. The second test uses its own temporary data folder, so it leaves the shared
 * host's plug-ins alone.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.config.internal.NodeRestarter;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.internal.StoreWorker;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The two plug-in folders of the start (shipped-plugins, plugins): removing an update, and plug-ins whose required plug-in
 * is missing. The start after a restart runs in a JVM of its own, as start.sh starts it again.
 */
public class PluginFoldersTest
{
    @Test
    public void removeUpdateBringsBackTheShippedVersion() throws Exception
    {
        String url = TestHost.get().getUrl();
        // StartHost reads host.datadir when it starts, so this is the shared host's data folder.
        File dataDir = new File( System.getProperty( "host.datadir" ) );
        PluginConfigManager.getInstance().blockingUpdate();
        execute( url, "{'install':['demo.exporter','demo.notes']}" );
        assertTrue( new File( dataDir, "plugins/demo.exporter.zip" ).exists() );
        // "updated" means that a copy in plugins overrides the shipped one.
        assertTrue( details( url, "demo.exporter" ).get( "updated" ).getAsBoolean() ); // the page offers "Remove update"

        // uninstallupdates removes only the copy in plugins and keeps the shipped zip, while
        // uninstall removes demo.notes completely.
        execute( url, "{'uninstallupdates':['demo.exporter'],'uninstall':['demo.notes']}" );
        assertFalse( new File( dataDir, "plugins/demo.exporter.zip" ).exists() );
        assertFalse( new File( dataDir, "plugins/demo.notes.zip" ).exists() );
        assertTrue( new File( dataDir, "shipped-plugins/demo.exporter.zip" ).exists() );
        CompletableFuture<Integer> exitCode = new CompletableFuture<>();
        // The exit goes to the future instead of ending the JVM, so the test can read the code.
        NodeRestarter.setExit( exitCode::complete );
        post( url, "store.restart", "{}" );
        assertEquals( Integer.valueOf( 3 ), exitCode.get( 10, TimeUnit.SECONDS ) );

        // The next start runs in another JVM and reads the same data folder, where only the
        // shipped demo.exporter is left.
        Process next = TestHost.startProcess( dataDir );
        try
        {
            JsonObject exporter = details( TestHost.processUrl( next, dataDir ), "demo.exporter" );
            // 25.10.1 is the shipped version: it runs again and no longer counts as an update.
            assertEquals( "25.10.1", exporter.get( "version" ).getAsString() );
            assertTrue( exporter.get( "running" ).getAsBoolean() );
            assertFalse( exporter.get( "updated" ).getAsBoolean() );
        }
        finally
        {
            next.destroy();
        }
    }

    @Test
    public void pluginWithMissingRequiredPluginIsFaultyUntilItIsInstalled() throws Exception
    {
        File dataDir = Files.createTempDirectory( "hostdata" ).toFile();
        new File( dataDir, "plugins" ).mkdirs();
        // demo.needy requires demo.charts, which is not in this new folder, so the plug-in must
        // start as faulty.
        TestHost.zip( new File( dataDir, "plugins/demo.needy.zip" ), "id=demo.needy\nversion=1.0\ndependencies=inetcore:25.10;demo.charts\n" );
        Process host = TestHost.startProcess( dataDir );
        try
        {
            String url = TestHost.processUrl( host, dataDir );
            JsonObject installed = post( url, "store.loadplugins", "{installedOnly:true}" ).getAsJsonObject();
            assertEquals( 1, installed.get( "faultyCount" ).getAsInt() ); // demo.exporter's optional demo.charts does not count
            assertEquals( "demo.needy", installed.getAsJsonObject( "pluginsPerCategory" ).getAsJsonArray( "faulty" ).get( 0 ).getAsJsonObject().get( "id" ).getAsString() );
            assertEquals( PluginConfigManager.MSG.getMsg( "plugin.error.dependency" ), details( url, "demo.needy" ).get( "error" ).getAsString() );

            // Polls up to 200 × 50 ms, which is 10 s, until demo.charts shows as installable.
            // String.valueOf turns a missing details object into "null" instead of throwing.
            for( int i = 0; i < 200 && !String.valueOf( details( url, "demo.charts" ) ).contains( "Installable" ); i++ )
            {
                Thread.sleep( 50 ); // the start's first store query
            }
            post( url, "store.executeaction", "{\"actions\":{\"install\":[\"demo.charts\"]}}" );
            // The install runs in the other process, so the test waits for the zip file rather
            // than for this JVM's StoreWorker.
            for( int i = 0; i < 200 && !new File( dataDir, "plugins/demo.charts.zip" ).exists(); i++ )
            {
                Thread.sleep( 50 );
            }
            post( url, "store.restart", "{}" );
            assertTrue( host.waitFor( 10, TimeUnit.SECONDS ) );
            assertEquals( 3, host.exitValue() );

            // host is reassigned so that the finally block destroys the newest process.
            host = TestHost.startProcess( dataDir );
            url = TestHost.processUrl( host, dataDir );
            assertEquals( 0, post( url, "store.loadplugins", "{installedOnly:true}" ).getAsJsonObject().get( "faultyCount" ).getAsInt() );
            assertTrue( details( url, "demo.needy" ).get( "running" ).getAsBoolean() );
        }
        finally
        {
            host.destroy();
        }
    }

    /**
     * Runs store.executeaction and waits until this JVM's StoreWorker has run its tasks.
     */
    private static void execute( String url, String actions ) throws Exception
    {
        // Single quotes become double quotes, so the actions text must not contain a literal
        // apostrophe.
        post( url, "store.executeaction", ( "{'actions':" + actions + ",'betaVersions':false}" ).replace( '\'', '"' ) );
        // Waits at most 200 × 50 ms, which is 10 s, and then returns without an error; any later
        // assertion then fails instead.
        for( int i = 0; i < 200 && StoreWorker.getInstance().hasPendingTasks(); i++ )
        {
            Thread.sleep( 50 );
        }
    }

    private static JsonObject details( String url, String id ) throws Exception
    {
        return post( url, "store.loadplugindetails", "{id:'" + id + "'}" ).getAsJsonObject().getAsJsonObject( "pluginDetails" );
    }

    private static JsonElement post( String url, String method, String json ) throws Exception
    {
        // substring(4) drops the "200 " prefix, and a response whose body is not JSON makes the
        // parse throw.
        return JsonParser.parseString( TestHost.requestTo( url + "store?method=" + method, json ).substring( 4 ) );
    }
}
