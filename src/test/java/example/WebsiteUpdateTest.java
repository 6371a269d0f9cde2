/*
 * Checks how the host finds a newer version of its own product on the product website and reports
 * it. The tests must run in @Order: the first one runs the updates whose results the next three
 * read. The fifth switches the stored settings to beta versions, so it has to come last. A
 * notification generator registered at the start shows that an update with nothing newer removes
 * an earlier update notification, and a later update adds a fresh one.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.notification.PermissionNotificationGenerator;
import com.inet.store.client.internal.PluginConfigManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The host product's update from the product website stand-in (stubs/website): reporting has the release 25.10.612 and
 * the beta 26.4.100, newer than the host's 25.10.587; helpdesk has only 25.10.210. The tests build on the first update,
 * the beta one runs last.
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
public class WebsiteUpdateTest
{
    /**
     * The folder of the reporting release whose changes documents the host must serve as they are.
     */
    private static final String RELEASE = "stubs/website/reporting/25.10.612/";

    @BeforeAll
    static void start() throws Exception
    {
        // Starts the one host of this JVM before the ordered tests use it.
        TestHost.get();
    }

    @Test
    @Order( 1 )
    public void updateNowKeepsTheNewestVersionItsChangesAndNotifies() throws Exception
    {
        // a notification left from before; as host product helpdesk the website has no newer version than the host
        NotificationManager.getInstance().registerGenerator( new PermissionNotificationGenerator()
        {
            // The version the leftover notification was about, older than the host's own version.
            public String getPeriodKey()
            {
                return "25.10.500";
            }

            public GUID getId()
            {
                return GUID.valueOf( "epjdltr0vvevf5jnrqr0qmfps" );
            }

            public String getGroupingKey()
            {
                // The same group that appUpdateNotifications reads, so the leftover counts as an
                // update notification.
                return "notificationgroup.store";
            }

            public Notification createNotification()
            {
                // Uses the same title message that appUpdateNotifications filters on.
                return new Notification( PluginConfigManager.MSG.getMsg( "notification.appupdate.title" ), "25.10.500" );
            }
        } );
        assertEquals( 1, appUpdateNotifications().size() );
        // The product id only holds for this one update. The finally clears it even if the update
        // fails, so later updates run for the default product reporting.
        System.setProperty( "host.productid", "helpdesk" );
        try
        {
            StoreBrowseTest.awaitUpdateNow();
        }
        finally
        {
            System.clearProperty( "host.productid" );
        }
        // The newest helpdesk version, 25.10.210, is not newer than the host's 25.10.587. So no
        // update is offered, and the leftover notification is gone.
        assertEquals( "25.10.210", PluginConfigManager.getInstance().getWebsiteDownload().getVersion() );
        assertFalse( updateInformation().has( "availableUpdateVersion" ) );
        assertEquals( List.of(), appUpdateNotifications() );

        // Runs again for reporting, which has 25.10.612 in the Release channel.
        StoreBrowseTest.awaitUpdateNow();
        PluginConfigManager manager = PluginConfigManager.getInstance();
        assertEquals( "25.10.612", manager.getWebsiteDownload().getVersion() );
        assertEquals( Files.readString( Path.of( RELEASE + "changes_en.md" ) ), manager.getChangesDocument( Locale.ENGLISH ) );
        assertEquals( Files.readString( Path.of( RELEASE + "changes_de.md" ) ), manager.getChangesDocument( Locale.GERMAN ) );
        List<Notification> notifications = appUpdateNotifications();
        assertEquals( 1, notifications.size() );
        // Only the start of the message is fixed; the text after "since" is not compared.
        assertTrue( notifications.get( 0 ).getMessage().startsWith( "Version 25.10.612 is available since " ), notifications.get( 0 ).getMessage() );
        assertEquals( "store/installed", notifications.get( 0 ).getTargetUrl() );
    }

    @Test
    @Order( 2 )
    public void loadPluginsTellsTheAvailableVersion() throws Exception
    {
        JsonObject info = updateInformation();
        assertEquals( "25.10.612", info.get( "availableUpdateVersion" ).getAsString() );
        // The release date is given in English, with the month name, then the day and the year.
        assertEquals( "February 10, 2026", info.get( "availableUpdateReleaseDate" ).getAsString() );
        // The labels are the download file names, one per platform.
        assertEquals( List.of( "reporting-25.10.612-linux.txt", "reporting-25.10.612-windows.txt" ),
                      labels( info.getAsJsonArray( "downloadLinks" ) ) );
        // The key name is used exactly as the host answers it, and toString of the JSON boolean
        // gives the text true.
        assertEquals( "true", StoreBrowseTest.post( "store.loadplugins", "{\"requestNumber\":1}" ).getAsJsonObject().get( "releaseUpdatevailable" ).toString() );
    }

    @Test
    @Order( 3 )
    public void changelogShowsTheChangesOfTheNewVersionInTheClientsLanguage() throws Exception
    {
        // A connection of its own, because TestHost.requestTo sets no Accept-Language header.
        HttpURLConnection connection = (HttpURLConnection)new URL( TestHost.get().getUrl() + "store?method=store.changelog" ).openConnection();
        connection.setRequestProperty( "Accept-Language", "de" );
        // The changelog method is called as a POST with an empty JSON object.
        connection.setDoOutput( true );
        try( OutputStream out = connection.getOutputStream() )
        {
            out.write( "{}".getBytes( StandardCharsets.UTF_8 ) );
        }
        String html;
        try( InputStream in = connection.getInputStream() )
        {
            html = JsonParser.parseString( new String( in.readAllBytes(), StandardCharsets.UTF_8 ) ).getAsJsonObject().get( "changelog" ).getAsString();
        }
        assertTrue( html.startsWith( "<h1>Änderungen in 25.10.612</h1>" ), html );
        assertTrue( html.contains( "<li>Berichte können als Mail-Anhang versendet werden.</li>" ), html );
        // The HTML keeps the German heading and list items, but not the RELEASE-INFORMATION part
        // of the document.
        assertFalse( html.contains( "RELEASE-INFORMATION" ), html );
    }

    @Test
    @Order( 4 )
    public void websiteDownloadAnswersTheLinksOfTheProductsNewestVersion() throws Exception
    {
        // request answers "code body", so substring(4) drops the three-digit code and its space.
        JsonArray links = JsonParser.parseString( TestHost.request( "?method=website.download.helpdesk", "{}" ).substring( 4 ) ).getAsJsonArray();
        assertEquals( List.of( "helpdesk-25.10.210-linux.txt" ), labels( links ) );
        // The link must serve exactly the file from the website's helpdesk folder.
        try( InputStream in = new URL( links.get( 0 ).getAsJsonObject().get( "link" ).getAsString() ).openStream() )
        {
            assertEquals( Files.readString( Path.of( "stubs/website/helpdesk/25.10.210/helpdesk-25.10.210-linux.txt" ) ), new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        }
        // A product with no versions on the website gets an empty list with status 200.
        assertEquals( "200 []", TestHost.request( "?method=website.download.pdfc", "{}" ) );
    }

    @Test
    @Order( 5 )
    public void withBetaVersionsTheUpdateOffersTheBeta() throws Exception
    {
        // The saved settings stay in effect for the host, which is why this test comes last.
        assertEquals( "200 null", TestHost.request( "store?method=store.savesettings", "{\"updateInterval\":7,\"betaVersions\":true}" ) );
        StoreBrowseTest.awaitUpdateNow();
        JsonObject info = updateInformation();
        assertEquals( "26.4.100", info.get( "availableUpdateVersion" ).getAsString() );
        assertTrue( info.get( "isBeta" ).getAsBoolean() );
    }

    private static JsonObject updateInformation() throws Exception
    {
        // Asks only for installed plug-ins and returns the updateInformation part, which has no
        // availableUpdateVersion when nothing newer exists.
        return StoreBrowseTest.post( "store.loadplugins", "{\"requestNumber\":1,\"installedOnly\":true}" ).getAsJsonObject().getAsJsonObject( "updateInformation" );
    }

    private static List<Notification> appUpdateNotifications()
    {
        String title = PluginConfigManager.MSG.getMsg( "notification.appupdate.title" );
        // Filters by title, so other notifications in the store group are not counted.
        return NotificationManager.getInstance().getNotifications( "notificationgroup.store" ).stream().filter( n -> title.equals( n.getTitle() ) ).collect( Collectors.toList() );
    }

    private static List<String> labels( JsonArray links )
    {
        return links.asList().stream().map( link -> link.getAsJsonObject().get( "label" ).getAsString() ).collect( Collectors.toList() );
    }
}
