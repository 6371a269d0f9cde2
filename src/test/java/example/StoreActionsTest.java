/*
 * Drives the store's write actions over the host's HTTP interface and then checks the archives in
 * the plugins folder and the PLUGINS_ACTIVATED map of the current configuration. execute posts
 * store.executeaction and polls the StoreWorker until it has no pending tasks. sideload builds the
 * same multipart upload as the store page, from archives made in memory by zip. version reads an
 * installed archive's version. All tests share one host and one plugins folder, so archives
 * sideloaded by one test are still there for the others.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.StoreNotificationGroup;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.internal.StoreWorker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * store.prepareaction, store.executeaction and store.sideload change the plug-in dir and the activation in the configuration.
 */
public class StoreActionsTest
{
    /**
     * Derived only after TestHost.get() has run, so host.datadir names the data folder in use.
     */
    private static File pluginDir;

    @BeforeAll
    static void start() throws Exception
    {
        TestHost.get();
        pluginDir = new File( System.getProperty( "host.datadir" ), "plugins" );
        // The store data is updated once before any test, so the install actions can find
        // demo.notes and the demo.exporter update in it.
        PluginConfigManager.getInstance().blockingUpdate();
    }

    @Test
    public void executeActionInstallsUpdatesSwitchesAndUninstalls() throws Exception
    {
        // demo.exporter is already installed at 25.10.1, so installing it again takes the store's
        // 25.10.2.
        execute( "{'install':['demo.notes','demo.exporter']}" );
        assertEquals( "25.10.1", version( "demo.notes" ) );
        assertEquals( "25.10.2", version( "demo.exporter" ) ); // the update of the installed 25.10.1
        assertEquals( Boolean.TRUE, activated().get( "demo.notes" ) );

        // Deactivation keeps the archive and only sets the activation entry to FALSE.
        execute( "{'deactivate':['demo.notes']}" );
        assertEquals( Boolean.FALSE, activated().get( "demo.notes" ) );
        // its dependencies stay active
        String details = TestHost.request( "store?method=store.loadplugindetails", "{id:'demo.notes'}" );
        // The details must still list at least one dependency object and none of them marked
        // disabled, so deactivating demo.notes did not switch off what it needs.
        assertTrue( details.contains( "\"state\":\"Deactivated\"" ) && details.contains( "\"dependencies\":[{" ) && !details.contains( "\"disabled\":true" ), details );
        execute( "{'activate':['demo.notes']}" );
        assertEquals( Boolean.TRUE, activated().get( "demo.notes" ) );

        // uninstallupdates removes demo.exporter's archive from the plugins folder just as
        // uninstall does for demo.notes.
        execute( "{'uninstall':['demo.notes'],'uninstallupdates':['demo.exporter']}" );
        assertFalse( new File( pluginDir, "demo.notes.zip" ).exists() );
        assertFalse( new File( pluginDir, "demo.exporter.zip" ).exists() );
        assertEquals( Boolean.FALSE, activated().get( "demo.notes" ) );
        // [^}]* keeps the match inside demo.notes' own JSON object, so the state found must be its
        // own and not a later plug-in's.
        assertTrue( Pattern.compile( "\"id\":\"demo.notes\"[^}]*\"state\":\"Installable\"" ).matcher( TestHost.request( "store?method=store.loadplugins", "{}" ) ).find() );

        // no page listens: the restart hint is kept as a notification of the store's group
        String title = PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.restartrequirednotification.title" );
        // The notification is looked up under the extension name of the store's notification group
        // and matched by its localized title.
        assertTrue( NotificationManager.getInstance().getNotifications( new StoreNotificationGroup().getExtensionName() ).stream()
                                       .map( Notification::getTitle ).anyMatch( title::equals ) );
    }

    @Test
    public void sideloadInstallsAZipAndReportsAFileThatIsNoPlugin() throws Exception
    {
        // file0.zip is a valid plug-in and file1.zip has no plugin.properties; the answer names
        // demo.side as target and reports file1.zip with the sideload error, while demo.side is
        // still installed and activated.
        String answer = sideload( zip( "id=demo.side\nversion=1.0\n" ), zip( null ) );
        assertEquals( "{\"targetPluginId\":\"demo.side\",\"errorMessages\":\"file1.zip: "
            + PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.sideload.error.message" ) + "\"}", answer );
        assertEquals( "1.0", version( "demo.side" ) );
        assertEquals( Boolean.TRUE, activated().get( "demo.side" ) );
    }

    @Test
    public void prepareActionAddsDependenciesOrNamesAMissingOne() throws Exception
    {
        // demo.addon depends on the store plug-in demo.charts, which is not installed, while
        // demo.broken depends on demo.missing, which exists nowhere.
        sideload( zip( "id=demo.addon\nversion=1.0\ndependencies=demo.charts\n" ), zip( "id=demo.broken\nversion=1.0\ndependencies=demo.missing\n" ) );
        String answer = TestHost.request( "store?method=store.prepareaction", "{\"actionKey\":\"install\",\"pids\":[\"demo.addon\"]}" );
        // Preparing the install answers 200 with a confirmation and an additional install action
        // whose first entry is demo.charts.
        assertTrue( answer.startsWith( "200 {\"confirmationMessage\":\"" + PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.prepare.install.confirmation.long" )
            + "\",\"additionalPluginActions\":{\"install\":[{\"id\":\"demo.charts\"" ), answer );

        answer = TestHost.request( "store?method=store.prepareaction", "{\"actionKey\":\"activate\",\"pids\":[\"demo.broken\"]}" );
        // Activating demo.broken is refused with status 400 and the missing dependency's id in the
        // message.
        assertEquals( "400 " + PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.prepare.activate.missingdependency", "demo.missing" ), answer );
    }

    @Test
    public void installRefusesOlderVersionOtherCoreAndMissingPermission() throws Exception
    {
        // Installs demo.ver 2.0 first, so the upload of 1.0 below is a downgrade.
        sideload( zip( "id=demo.ver\nversion=2.0\n" ) );
        String older = sideload( zip( "id=demo.ver\nversion=1.0\n" ), zip( "id=demo.old\nversion=1.0\ndependencies=inetcore:24.4\n" ) );
        // Errors are joined by a line break, each prefixed with its upload name: file0.zip for the
        // downgrade from 2.0 to 1.0, file1.zip for demo.old, which requires core 24.4 while the
        // host reports StartHost.CORE_VERSION.
        assertEquals( "file0.zip: " + PluginConfigManager.MSG.getMsg( "err.newerVersionInstalled", "demo.ver", "1.0", "2.0" ) + "\nfile1.zip: "
            + PluginConfigManager.MSG.getMsg( "err.incompatibleVersion", "demo.old", "1.0", StartHost.CORE_VERSION ),
                      JsonParser.parseString( older ).getAsJsonObject().get( "errorMessages" ).getAsString() );
        assertEquals( "2.0", version( "demo.ver" ) );
        assertFalse( new File( pluginDir, "demo.old.zip" ).exists() );

        // All permissions except CONFIGURATION are granted for the checks below.
        SystemPermissionChecker.setGranted( EnumSet.complementOf( EnumSet.of( Permission.CONFIGURATION ) ) );
        try
        {
            // The upload still answers 200, but only with an error message for file0.zip, and no
            // archive is written.
            assertEquals( "{\"errorMessages\":\"file0.zip: Access denied: missing permission CONFIGURATION\"}", sideload( zip( "id=demo.denied\nversion=1.0\n" ) ) );
            assertFalse( new File( pluginDir, "demo.denied.zip" ).exists() );
            // execute still receives "200 null", yet demo.ver keeps its version and activation, so
            // the refused uninstall changes nothing.
            execute( "{'uninstall':['demo.ver']}" );
            assertEquals( "2.0", version( "demo.ver" ) );
            assertEquals( Boolean.TRUE, activated().get( "demo.ver" ) );
        }
        finally
        {
            // Runs even when an assertion fails, replacing the restricted set with null before
            // later tests.
            SystemPermissionChecker.setGranted( null );
        }
    }

    /**
     * Runs store.executeaction and waits until the StoreWorker has run its tasks.
     */
    private static void execute( String actions ) throws Exception
    {
        // Single quotes are turned into double quotes so callers can write JSON without escaping;
        // for example {'install':['x']} becomes
        // {"actions":{"install":["x"]},"betaVersions":false}. Any single quote inside an id would
        // be turned into a double quote as well.
        String answer = TestHost.request( "store?method=store.executeaction", ( "{'actions':" + actions + ",'betaVersions':false}" ).replace( '\'', '"' ) );
        assertEquals( "200 null", answer );
        // Polls at most 200 times 50 ms, about 10 seconds; if tasks are still pending after that
        // it returns anyway, and the caller's assertions see the unfinished state.
        for( int i = 0; i < 200 && StoreWorker.getInstance().hasPendingTasks(); i++ )
        {
            Thread.sleep( 50 );
        }
    }

    private static Map<?, ?> activated()
    {
        // Maps plug-in ids to Boolean activation flags; an id without an entry yields null.
        return ConfigurationManager.getInstance().getCurrent().getValue( ConfigKey.PLUGINS_ACTIVATED );
    }

    /**
     * @return the version in the plugin.properties of the zip in the plugin dir, null if there is no zip
     */
    private static String version( String id ) throws Exception
    {
        File file = new File( pluginDir, id + ".zip" );
        if( !file.exists() )
        {
            return null;
        }
        try( ZipFile zip = new ZipFile( file ) )
        {
            String properties = new String( zip.getInputStream( zip.getEntry( "plugin.properties" ) ).readAllBytes(), StandardCharsets.UTF_8 );
            // (?s) lets . match line breaks; the greedy leading .* makes the last "version=" line
            // win, so "id=demo.ver\nversion=2.0\n" gives "2.0". Without any version= line the
            // whole text comes back, trimmed.
            return properties.replaceAll( "(?s).*version=([^\\n]*).*", "$1" ).trim();
        }
    }

    /**
     * @param properties the plugin.properties, null for a zip without it
     */
    private static byte[] zip( String properties ) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try( ZipOutputStream zip = new ZipOutputStream( out ) )
        {
            // Without properties the only entry is readme.txt, giving an archive with no
            // plugin.properties, which is rejected as no plug-in.
            zip.putNextEntry( new ZipEntry( properties != null ? "plugin.properties" : "readme.txt" ) );
            zip.write( ( properties != null ? properties : "no plug-in" ).getBytes( StandardCharsets.UTF_8 ) );
        }
        return out.toByteArray();
    }

    /**
     * Uploads the files as the store page does: the request in the form field "data", the files in "attachment0..n".
     * @return the answer of store.sideload
     */
    private static String sideload( byte[]... files ) throws Exception
    {
        // The boundary is used both in the Content-Type header and in every part delimiter, so the
        // two must match.
        String boundary = "----hinstall";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The data part lists the uploads as file0.zip, file1.zip and so on, the same names as the
        // parts' filenames, which the answer's error messages echo.
        StringBuilder data = new StringBuilder( "{\"attachments\":[" );
        for( int i = 0; i < files.length; i++ )
        {
            data.append( i > 0 ? "," : "" ).append( "{\"name\":\"file" ).append( i ).append( ".zip\"}" );
        }
        // The data part comes first, then one part per archive named attachment0..n, and finally
        // the closing delimiter ending in "--".
        body.write( ( "--" + boundary + "\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n" + data + "]}\r\n" ).getBytes( StandardCharsets.UTF_8 ) );
        for( int i = 0; i < files.length; i++ )
        {
            body.write( ( "--" + boundary + "\r\nContent-Disposition: form-data; name=\"attachment" + i + "\"; filename=\"file" + i
                + ".zip\"\r\nContent-Type: application/zip\r\n\r\n" ).getBytes( StandardCharsets.UTF_8 ) );
            body.write( files[i] );
            body.write( "\r\n".getBytes( StandardCharsets.UTF_8 ) );
        }
        body.write( ( "--" + boundary + "--\r\n" ).getBytes( StandardCharsets.UTF_8 ) );
        HttpRequest request = HttpRequest.newBuilder( URI.create( TestHost.get().getUrl() + "store?method=store.sideload" ) )
                                         .header( "Content-Type", "multipart/form-data; boundary=" + boundary )
                                         .POST( HttpRequest.BodyPublishers.ofByteArray( body.toByteArray() ) ).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send( request, HttpResponse.BodyHandlers.ofString() );
        // Rejected files still give status 200; their errors come back in the body, which is
        // returned for the caller to check.
        assertEquals( 200, response.statusCode(), response.body() );
        return response.body();
    }
}
