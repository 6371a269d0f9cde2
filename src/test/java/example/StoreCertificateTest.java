package example;

import static com.inet.lib.util.StringFunctions.encodeHTML;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.inet.globalbanner.GlobalBanner;
import com.inet.globalbanner.GlobalBannerManager;
import com.inet.store.client.internal.PluginConfigManager;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The check of the store server's certificate chain against its answer to /certificate, over HTTPS with the key the
 * stand-in makes for the run (the start makes the JVM trust it).
 */
public class StoreCertificateTest
{
    @Test
    public void aWrongListShowsTheBannerAndFailsTheRequestAMatchingOnePasses() throws Exception
    {
        // Set before this JVM first starts the host, which happens on the first TestHost.get();
        // the next line confirms the store server came up on HTTPS.
        System.setProperty( "store.https", "true" );
        assertTrue( TestHost.get().getStoreServer().getBaseUrl().startsWith( "https://localhost:" ) );

        // A serial list that the presented chain does not match, so the certificate check fails in
        // the next update.
        TestHost.get().getStoreServer().setCertificateOverride( List.of( "1" ) );
        // Banner and server error are read only after an update has run with the changed list.
        StoreBrowseTest.awaitUpdateNow();
        List<GlobalBanner> banners = GlobalBannerManager.getInstance().getGlobalBanners();
        assertEquals( 1, banners.size() );
        assertEquals( "store.wrong.certificate", banners.get( 0 ).getExtensionName() );
        assertTrue( banners.get( 0 ).getText().contains( "localhost" ), banners.get( 0 ).getText() );
        assertTrue( banners.get( 0 ).isVisibleInApp( "/store" ) );
        // the host's menu shows it at the store's entry
        assertTrue( TestHost.request( "", null ).contains( encodeHTML( banners.get( 0 ).getText(), true ) + "</div></li>" ) );
        assertTrue( PluginConfigManager.getInstance().getServerError() != null );
        JsonObject init = StoreBrowseTest.post( "store.initialize", "{}" ).getAsJsonObject();
        assertTrue( init.get( "updateError" ).getAsBoolean() );
        // While the server error is set, plug-in details do not load.
        assertFalse( StoreBrowseTest.post( "store.loadplugindetails", "{id:'demo.charts'}" ).getAsJsonObject().has( "pluginDetails" ) );

        // the serials of the chain the stand-in presents: the details load and the banner goes
        TestHost.get().getStoreServer().setCertificateOverride( null );
        StoreBrowseTest.awaitUpdateNow();
        assertEquals( List.of(), GlobalBannerManager.getInstance().getGlobalBanners() );
        assertEquals( null, PluginConfigManager.getInstance().getServerError() );
        JsonObject details = StoreBrowseTest.post( "store.loadplugindetails", "{id:'demo.charts'}" ).getAsJsonObject().getAsJsonObject( "pluginDetails" );
        assertEquals( "25.10.3", details.get( "version" ).getAsString() );
    }
}
