/*
 * Starts the shared host with an empty, temporary website folder, then sends store.updatenow once
 * and waits for its run to end before any test. The tests call the store servlet's read methods
 * and compare the results with the sample archives of stubs/store: the cached state entries and
 * update notification, categories and teasers, filtering in loadplugins, plug-in details,
 * suggestions, icons and images, the changelog and the history. post sends a JSON request and
 * parses the answer after "200 ", while get issues a GET and returns the status with the content
 * type and the raw body.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.internal.StateStorage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The browsing jobs of the store servlet against the store server stand-in with the sample plug-ins of stubs/store.
 */
public class StoreBrowseTest
{
    @BeforeAll
    static void update() throws Exception
    {
        // a product website without versions: no update of the host, its changelog is the help page
        System.setProperty( "website.folder", Files.createTempDirectory( "website" ).toString() );
        TestHost.get();
        // Every test reads data fetched by this single update run, so it must have ended before
        // any of them starts.
        awaitUpdateNow();
    }

    /**
     * Sends store.updatenow and waits until the update run it starts has ended, with the changes and screenshots it
     * fetches in the background.
     */
    static void awaitUpdateNow() throws Exception
    {
        // before is read ahead of the request, so a run that ends very quickly still shows up as a
        // changed query time.
        PluginConfigManager manager = PluginConfigManager.getInstance();
        // This StateStorage is only used to ask whether the PluginRefreshKeys entry still exists.
        StateStorage storage = new StateStorage();
        long before = manager.getLastStoreQueryTime();
        assertEquals( "200 null", TestHost.request( "store?method=store.updatenow", "{}" ) );
        // The wait ends only when all three hold: the query time has changed, no update is running
        // and PluginRefreshKeys is gone, meaning the background fetches have finished too.
        for( long end = System.currentTimeMillis() + 20000; manager.getLastStoreQueryTime() == before || manager.isUpdateRunning()
                                                            || storage.exists( "PluginRefreshKeys" ); )
        {
            // Fails after 20 seconds instead of waiting forever.
            assertTrue( System.currentTimeMillis() < end, "the update run did not end" );
            Thread.sleep( 50 );
        }
    }

    static JsonElement post( String method, String json ) throws Exception
    {
        String answer = TestHost.request( "store?method=" + method, json );
        assertTrue( answer.startsWith( "200 " ), answer );
        // substring(4) drops the "200 " status prefix the assertion above requires, leaving only
        // the JSON.
        return JsonParser.parseString( answer.substring( 4 ) );
    }

    private static JsonObject plugins( String request ) throws Exception
    {
        return post( "store.loadplugins", request ).getAsJsonObject().getAsJsonObject( "pluginsPerCategory" );
    }

    /**
     * Keeps the plug-in ids in answer order; a null element, as returned by get for an absent key,
     * gives an empty list.
     */
    static List<String> ids( JsonElement plugins )
    {
        List<String> ids = new ArrayList<>();
        if( plugins != null )
        {
            plugins.getAsJsonArray().forEach( plugin -> ids.add( plugin.getAsJsonObject().get( "id" ).getAsString() ) );
        }
        return ids;
    }

    /** @return "code content-type" and the body of a GET */
    private static Object[] get( String query ) throws Exception
    {
        // The method and its parameters go in the query string, since this is a plain GET without
        // a body.
        HttpURLConnection connection = (HttpURLConnection)new URL( TestHost.get().getUrl() + "store?method=" + query ).openConnection();
        int code = connection.getResponseCode();
        // For 400 and above the body comes from the error stream, which may be null; the body is
        // then an empty array.
        try( InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream() )
        {
            // The first element combines code and content type, for example "200 image/svg+xml" or
            // "404 ..."; the second holds the body bytes.
            return new Object[] { code + " " + connection.getContentType(), in == null ? new byte[0] : in.readAllBytes() };
        }
    }

    private static byte[] resource( String path ) throws Exception
    {
        // getResourceAsStream returns null for a missing resource, which makes readAllBytes throw
        // a NullPointerException.
        return StoreBrowseTest.class.getResourceAsStream( path ).readAllBytes();
    }

    private static byte[] zipEntry( String zip, String name ) throws Exception
    {
        try( ZipFile file = new ZipFile( "stubs/store/" + zip ) )
        {
            // Images are taken from the plugin.properties.d folder of the sample archive, the same
            // bytes the store must serve.
            return file.getInputStream( file.getEntry( "plugin.properties.d/" + name ) ).readAllBytes();
        }
    }

    @Test
    public void updateNowFetchesCachesAndNotifies() throws Exception
    {
        StateStorage storage = new StateStorage();
        // The state entries the update run must have cached, including the beta teaser, the 25.10
        // migration notes of demo.exporter and the demoviz category.
        for( String key : new String[] { "storeAllPlugins", "demo.notes-Release", "demo.charts-Release", "demo.charts-Beta", "demo.charts-Beta-teaser",
                                         "demo.exporter-Release-migration-25.10", "category-demoviz" } )
        {
            assertTrue( storage.exists( key ), key );
        }
        // The run's own marker must be removed once it ends.
        assertFalse( storage.exists( "updateRunning" ) );
        List<Notification> notifications = NotificationManager.getInstance().getNotifications( "notificationgroup.store" );
        // Exactly one update notification in the store's group, with the count 1 for the single
        // demo.exporter update, pointing at store/installed.
        assertEquals( 1, notifications.size() );
        assertEquals( PluginConfigManager.MSG.getMsg( "notification.pluginupdate.msg", 1 ), notifications.get( 0 ).getMessage() );
        assertEquals( "store/installed", notifications.get( 0 ).getTargetUrl() );
    }

    @Test
    public void initializeNamesTheCategoriesAndDrawsTeasers() throws Exception
    {
        JsonObject init = post( "store.initialize", "{}" ).getAsJsonObject();
        // The categories come sorted by display name, not by key: demotools ("Tools") follows
        // system ("System") although its key sorts before it.
        assertEquals( "[{\"key\":\"administration\",\"displayName\":\"Administration\"},{\"key\":\"demoexport\",\"displayName\":\"Export\"},"
            + "{\"key\":\"system\",\"displayName\":\"System\"},{\"key\":\"demotools\",\"displayName\":\"Tools\"},"
            + "{\"key\":\"demoviz\",\"displayName\":\"Visualization\"}]", init.get( "categories" ).toString() );
        JsonArray teasers = init.getAsJsonArray( "teasers" );
        assertEquals( 5, teasers.size() );
        for( JsonElement teaser : teasers )
        {
            // the three store plug-ins have a teaser image, the built-in ones none
            JsonObject object = teaser.getAsJsonObject();
            // A teaser has an image exactly when its plug-in id starts with "demo.".
            assertEquals( object.get( "teaserPluginId" ).getAsString().startsWith( "demo." ), object.get( "hasTeaserImage" ).getAsBoolean() );
        }
        // "latest" is no version filter
        JsonObject latest = post( "store.initialize", "{version:'latest'}" ).getAsJsonObject();
        assertEquals( init.get( "categories" ), latest.get( "categories" ) );
        assertEquals( 5, latest.getAsJsonArray( "teasers" ).size() );
    }

    @Test
    public void loadPluginsByCategorySearchTermInstalledAndBeta() throws Exception
    {
        // With categoryId the answer holds only that category's key, its plug-ins listed in id
        // order.
        JsonObject category = post( "store.loadplugins", "{categoryId:'demotools'}" ).getAsJsonObject();
        assertEquals( "[demotools]", category.getAsJsonObject( "pluginsPerCategory" ).keySet().toString() );
        assertEquals( List.of( "demo.exporter", "demo.notes" ), ids( category.getAsJsonObject( "pluginsPerCategory" ).get( "demotools" ) ) );

        // a term of the name or of the description; an empty term lists all plug-ins by category
        assertEquals( List.of( "demo.exporter" ), ids( plugins( "{searchTerm:'expo'}" ).get( "searchresult" ) ) );
        // "csv" matches demo.exporter through its description.
        assertEquals( List.of( "demo.exporter" ), ids( plugins( "{searchTerm:'csv'}" ).get( "searchresult" ) ) );
        // A term that matches nothing gives an empty pluginsPerCategory object, with no
        // searchresult key at all.
        assertEquals( "{}", plugins( "{searchTerm:'nothing'}" ).toString() );
        assertEquals( post( "store.loadplugins", "{}" ), post( "store.loadplugins", "{searchTerm:''}" ) );

        // With installedOnly the keys are states such as updateavailable and uptodate instead of
        // categories, and demo.notes, which is not installed, is absent.
        JsonObject installed = post( "store.loadplugins", "{installedOnly:true}" ).getAsJsonObject();
        JsonObject perState = installed.getAsJsonObject( "pluginsPerCategory" );
        assertEquals( List.of( "demo.exporter" ), ids( perState.get( "updateavailable" ) ) );
        assertTrue( ids( perState.get( "uptodate" ) ).contains( "pluginstore.client" ) );
        assertFalse( perState.toString().contains( "demo.notes" ) );
        // The host's own version appears as the installed version in the update information.
        assertEquals( "25.10.587", installed.getAsJsonObject( "updateInformation" ).get( "installedVersion" ).getAsString() );

        // Without betaVersions demoviz offers its release 25.10.3; with them it offers the beta
        // 25.10.4, flagged as beta.
        assertEquals( "25.10.3", plugins( "{categoryId:'demoviz'}" ).getAsJsonArray( "demoviz" ).get( 0 ).getAsJsonObject().get( "version" ).getAsString() );
        JsonObject beta = plugins( "{categoryId:'demoviz',betaVersions:true}" ).getAsJsonArray( "demoviz" ).get( 0 ).getAsJsonObject();
        assertEquals( "25.10.4", beta.get( "version" ).getAsString() );
        assertTrue( beta.get( "beta" ).getAsBoolean() );
    }

    @Test
    public void loadPluginDetailsOfAStorePluginAndOfAnUnknownId() throws Exception
    {
        // demo.exporter is installed at 25.10.1 and the store has 25.10.2, hence the state
        // Updateable with both versions.
        JsonObject details = post( "store.loadplugindetails", "{requestNumber:4,id:'demo.exporter'}" ).getAsJsonObject().getAsJsonObject( "pluginDetails" );
        assertEquals( "Updateable", details.get( "state" ).getAsString() );
        assertEquals( "25.10.1", details.get( "version" ).getAsString() );
        assertEquals( "25.10.2", details.get( "updatedVersion" ).getAsString() );
        // The changelog comes as HTML with localized group headings, and the migration notes of
        // the update mention exporter.separator.
        assertTrue( details.get( "optionalDependencies" ).toString().contains( "\"key\":\"demo.charts\"" ) );
        assertTrue( details.get( "changelog" ).getAsString().contains( "<h4>" + PluginStoreClientPlugin.CLIENT_MSG.getMsg( "releasenotes.group.bugfixes" ) + "</h4>" ) );
        assertTrue( details.get( "migration" ).getAsString().contains( "exporter.separator" ) );

        // With betaVersions the details and changelog are those of the beta 25.10.4.
        JsonObject beta = post( "store.loadplugindetails", "{id:'demo.charts',betaVersions:true}" ).getAsJsonObject().getAsJsonObject( "pluginDetails" );
        assertEquals( "25.10.4", beta.get( "version" ).getAsString() );
        assertTrue( beta.get( "changelog" ).getAsString().contains( "pie chart" ) );

        // For an unknown id only the request number is echoed back, with no pluginDetails.
        assertEquals( "{\"requestNumber\":5}", post( "store.loadplugindetails", "{requestNumber:5,id:'demo.unknown'}" ).toString() );
    }

    @Test
    public void loadSuggestionsCompletesTermsOfNamesAndDescriptions() throws Exception
    {
        // "Ch" completes to the lower-case name term "charts", and "simple ba" to the phrase
        // "simple bar" from a description; each value carries its source tag and count, and an
        // empty term gives no values.
        assertEquals( "{\"values\":[{\"value\":\"charts\",\"tag\":\"name\",\"count\":1}]}", post( "store.loadsuggestions", "{searchTerm:'Ch'}" ).toString() );
        assertEquals( "{\"values\":[{\"value\":\"simple bar\",\"tag\":\"description\",\"count\":1}]}",
                      post( "store.loadsuggestions", "{searchTerm:'simple ba'}" ).toString() );
        assertEquals( "{\"values\":[]}", post( "store.loadsuggestions", "{searchTerm:''}" ).toString() );
    }

    @Test
    public void iconScreenshotAndTeaserAreThoseOfThePluginZip() throws Exception
    {
        // The served bytes must match the archive's icon.svg exactly.
        Object[] icon = get( "store.icon&pid=demo.charts" );
        assertEquals( "200 image/svg+xml", icon[0] );
        assertArrayEquals( zipEntry( "Release/demo.charts-25.10.3.zip", "icon.svg" ), (byte[])icon[1] );
        // nr is zero-based: nr=0 serves screenshot_1.png.
        Object[] screenshot = get( "store.screenshot&pid=demo.exporter&nr=0" );
        assertEquals( "200 image/png", screenshot[0] );
        assertArrayEquals( zipEntry( "Release/demo.exporter-25.10.2.zip", "screenshot_1.png" ), (byte[])screenshot[1] );
        // With beta=true the teaser comes from the Beta archive, not the Release one.
        assertArrayEquals( zipEntry( "Beta/demo.charts-25.10.4.zip", "teaser.png" ), (byte[])get( "store.teaser&pid=demo.charts&beta=true" )[1] );

        // an unknown plug-in: the default icon, no screenshot, an empty teaser
        assertArrayEquals( resource( "/com/inet/store/client/images/plugin.svg" ), (byte[])get( "store.icon&pid=demo.unknown" )[1] );
        assertTrue( ( (String)get( "store.screenshot&pid=demo.unknown" )[0] ).startsWith( "404 " ) );
        // demo.charts has no screenshot at nr=1, so it is a 404 like an unknown plug-in.
        assertTrue( ( (String)get( "store.screenshot&pid=demo.charts&nr=1" )[0] ).startsWith( "404 " ) );
        // An unknown plug-in's teaser answers with an empty body, not an error.
        assertEquals( 0, ( (byte[])get( "store.teaser&pid=demo.unknown" )[1] ).length );
    }

    @Test
    public void productStoreProductAndVendorIconsComeFromTheHostAndTheBundle() throws Exception
    {
        Object[] product = get( "store.producticon" );
        assertEquals( "200 image/svg+xml", product[0] );
        // The product icon is the host's logo.svg, while the vendor icon and the store product
        // icon for pid=inet are the bundle's inet.svg.
        assertArrayEquals( resource( "/com/inet/plugin/logo.svg" ), (byte[])product[1] );
        assertArrayEquals( resource( "/com/inet/store/client/images/inet.svg" ), (byte[])get( "store.vendoricon" )[1] );
        assertArrayEquals( resource( "/com/inet/store/client/images/inet.svg" ), (byte[])get( "store.storeproducticon&pid=inet" )[1] );
        // Any other store product, such as reporting, falls back to the default plugin.svg.
        assertArrayEquals( resource( "/com/inet/store/client/images/plugin.svg" ), (byte[])get( "store.storeproducticon&pid=reporting" )[1] );
    }

    @Test
    public void changelogShowsTheHelpPageOfTheRunningVersion() throws Exception
    {
        // The request body is the JSON literal null, as the method takes no parameters.
        String changelog = post( "store.changelog", "null" ).getAsJsonObject().get( "changelog" ).getAsString();
        assertFalse( changelog.equals( PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.details.changelog.notprovided" ) ), changelog );
        // the release information of the installed store plug-in, its headings one level down
        assertTrue( changelog.contains( "Demo Exporter</h3>" ), changelog );
        // the heading of the running application, put in after the wrapper of the help page
        assertTrue( changelog.contains( "<div class=\"dokuwiki\"><h1>" ), changelog );
    }

    @Test
    public void pluginHistoryOfAStorePluginAndOfAnUnknownId() throws Exception
    {
        // The history names the plug-in and opens with an anchor whose version dots become dashes
        // (25.10 gives 25-10), followed by the localized label heading.
        JsonObject history = post( "store.pluginhistory", "{id:'demo.exporter'}" ).getAsJsonObject();
        assertEquals( "Demo Exporter", history.get( "name" ).getAsString() );
        String label = PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.details.changelog.label", "25.10" );
        assertTrue( history.get( "changelog" ).getAsString().startsWith( "<div class=\"historylink\"><a name=\"25-10\"></a><h3 >" + label + "</h3>" ) );
        assertTrue( history.get( "migration" ).getAsString().contains( "exporter.separator" ) );

        // An unknown id gives the JSON literal null.
        assertEquals( "null", post( "store.pluginhistory", "{id:'demo.unknown'}" ).toString() );
    }
}
