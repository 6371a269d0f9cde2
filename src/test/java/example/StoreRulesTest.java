/*
 * Builds a private store folder in a temp directory, starts the host on it and runs one update,
 * then checks the store's rules through the host's store methods and through ReleaseNotesUtils
 * directly. The folder must be complete and store.folder set before the first TestHost.get(),
 * because that call starts the single host of this JVM. All tests share that host and its one
 * update, so none of them changes the store. The later tests read what the earlier ones read and
 * do not depend on their order.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.internal.ReleaseNotesUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the store jobs rest on, with a store of its own: the sample plug-ins with demo.charts 25.10.3 and
 * demo.exporter 25.10.1 installed, a plug-in only in the Beta channel, one with release notes of two versions,
 * demo.exporter in a newer version line and a plug-in for another core version.
 */
public class StoreRulesTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // A fresh folder keeps the stubs/store originals untouched and lets this class add zips
        // that the other test classes must not see.
        File store = Files.createTempDirectory( "store" ).toFile();
        for( String name : new String[] { "Release/demo.charts-25.10.3.zip", "Release/demo.exporter-25.10.2.zip", "Release/demo.notes-25.10.1.zip",
                                          "Beta/demo.charts-25.10.4.zip", "installed/demo.exporter.zip", "categories.properties" } )
        {
            // Files.copy does not create missing parent folders, so Release, Beta and installed
            // must exist before each copy.
            new File( store, name ).getParentFile().mkdirs();
            Files.copy( new File( "stubs/store", name ).toPath(), new File( store, name ).toPath() );
        }
        // The installed demo.charts is the Release 25.10.3 zip itself, so in the Release channel
        // it has no higher version and only the Beta 25.10.4 can update it.
        Files.copy( new File( "stubs/store/Release/demo.charts-25.10.3.zip" ).toPath(), new File( store, "installed/demo.charts.zip" ).toPath() );
        // demo.preview exists only below Beta, which makes it invisible unless beta versions are
        // asked for.
        TestHost.zip( new File( store, "Beta/demo.preview-25.10.1.zip" ), "id=demo.preview\nversion=25.10.1\ndisplayName=Demo Preview\ngroup=demonew\n" );
        TestHost.zip( new File( store, "Release/demo.history-25.10.2.zip" ), "id=demo.history\nversion=25.10.2\ndisplayName=Demo History\ngroup=demotools\n",
             "changelog/changelog.25.10.txt", "Faster export.\n[bugfixes]\nEmpty lists work.\n[security]\nPaths are checked.\n[changes:de]\nSchneller.\n",
             "changelog/changelog.25.4.txt", "First release.\n" );
        // The same demo.exporter id in the 26.1 line, which must not be offered as an update to
        // the installed 25.10 line.
        TestHost.zip( new File( store, "Release/demo.exporter-26.1.0.zip" ), "id=demo.exporter\nversion=26.1.0\ndisplayName=Demo Exporter\ngroup=demoexport;demotools\n" );
        // Depends on core 26.4 while the host runs 25.10.587, so the plug-in list must drop it.
        TestHost.zip( new File( store, "Release/demo.future-26.4.1.zip" ), "id=demo.future\nversion=26.4.1\ndisplayName=Demo Future\ndependencies=inetcore:26.4\n" );
        System.setProperty( "store.folder", store.getPath() );
        // Starts the host on the folder above, then waits for an update so the store's content is
        // loaded before any test asks.
        TestHost.get();
        StoreBrowseTest.awaitUpdateNow();
    }

    /**
     * Returns null, not an error, when the answer has no pluginDetails member; the Beta-only check
     * relies on that.
     */
    private static JsonObject details( String id, boolean beta ) throws Exception
    {
        return StoreBrowseTest.post( "store.loadplugindetails", "{id:'" + id + "',betaVersions:" + beta + "}" ).getAsJsonObject().getAsJsonObject( "pluginDetails" );
    }

    @Test
    public void anUpdateNeedsAHigherVersionInAChannelThatCounts() throws Exception
    {
        // demo.exporter 25.10.1 has a Release 25.10.2; demo.charts 25.10.3 only a Beta 25.10.4
        JsonObject release = StoreBrowseTest.post( "store.loadplugins", "{installedOnly:true}" ).getAsJsonObject();
        // Without beta versions, only demo.exporter has a higher Release version (25.10.2 over
        // 25.10.1).
        assertEquals( List.of( "demo.exporter" ), StoreBrowseTest.ids( release.getAsJsonObject( "pluginsPerCategory" ).get( "updateavailable" ) ) );
        assertTrue( StoreBrowseTest.ids( release.getAsJsonObject( "pluginsPerCategory" ).get( "uptodate" ) ).contains( "demo.charts" ) );
        JsonObject charts = details( "demo.charts", false );
        assertEquals( "Activated", charts.get( "state" ).getAsString() );
        // The Beta version is reported even when beta versions are off, but the state stays
        // Activated.
        assertEquals( "25.10.4", charts.get( "betaVersion" ).getAsString() );

        JsonObject beta = StoreBrowseTest.post( "store.loadplugins", "{installedOnly:true,betaVersions:true}" ).getAsJsonObject();
        // With beta versions, demo.charts joins through its Beta 25.10.4, and the list is sorted
        // by id.
        assertEquals( List.of( "demo.charts", "demo.exporter" ), StoreBrowseTest.ids( beta.getAsJsonObject( "pluginsPerCategory" ).get( "updateavailable" ) ) );
        assertEquals( 2, beta.get( "updateCount" ).getAsInt() );
        charts = details( "demo.charts", true );
        assertEquals( "Updateable", charts.get( "state" ).getAsString() );
        assertEquals( "25.10.4 (Beta)", charts.get( "updatedVersion" ).getAsString() );
    }

    @Test
    public void updatesStayInTheInstalledLineAndTheListFitsTheRunningVersion() throws Exception
    {
        // demo.exporter 25.10.1 gets 25.10.2, not 26.1.0; demo.future needs the core 26.4, the host runs 25.10.587
        assertEquals( "25.10.2", details( "demo.exporter", false ).get( "updatedVersion" ).getAsString() );
        // Checks the whole answer as text, so demo.future must appear nowhere, not even in the
        // Beta list.
        assertFalse( StoreBrowseTest.post( "store.loadplugins", "{betaVersions:true}" ).toString().contains( "demo.future" ) );
    }

    @Test
    public void aPluginOnlyInTheBetaChannelIsOfferedOnlyWithBeta() throws Exception
    {
        assertFalse( StoreBrowseTest.post( "store.loadplugins", "{}" ).toString().contains( "demo.preview" ) );
        // Without beta versions, the details call finds no plug-in at all, so details() gives
        // null.
        assertEquals( null, details( "demo.preview", false ) );
        JsonObject preview = details( "demo.preview", true );
        assertEquals( "Installable", preview.get( "state" ).getAsString() );
        assertTrue( preview.get( "beta" ).getAsBoolean() );
    }

    @Test
    public void categoriesAreNamedByTheHostBundleOrTheStoreElseByTheirId()
    {
        Map<String, String> names = new TreeMap<>();
        for( LocalizedKey category : PluginConfigManager.getInstance().getCategories( true, null, null ) )
        {
            names.put( category.getKey(), category.getDisplayName() );
        }
        assertEquals( "System", names.get( "system" ) );
        assertEquals( "Export", names.get( "demoexport" ) );
        assertEquals( "Tools", names.get( "demotools" ) );
        // The category has no name in the host bundle or in the store's categories.properties, so
        // its id serves as the display name.
        assertEquals( "demonew", names.get( "demonew" ) ); // the store knows no name for it
    }

    @Test
    public void releaseNotesAreGroupedByLabelAndLanguage() throws Exception
    {
        // The group headings come from the client's message bundle, so the expected text follows
        // whatever language that bundle answers in.
        String bugfixes = PluginStoreClientPlugin.CLIENT_MSG.getMsg( "releasenotes.group.bugfixes" );
        String security = PluginStoreClientPlugin.CLIENT_MSG.getMsg( "releasenotes.group.security" );
        // Unlabelled lines become a paragraph and each known label becomes an h4 heading with its
        // own paragraph. The German changes group is left out of the details.
        assertEquals( "<p>Faster export.</p>\n<h4>" + bugfixes + "</h4>\n<p>Empty lists work.</p>\n<h4>" + security + "</h4>\n<p>Paths are checked.</p>\n",
                      details( "demo.history", false ).get( "changelog" ).getAsString() );
        // the history lists both versions, the newest first
        JsonObject history = StoreBrowseTest.post( "store.pluginhistory", "{id:'demo.history'}" ).getAsJsonObject();
        // One link key per changelog file, the version with a dash for the dot
        // (changelog.25.10.txt gives 25-10), with the newest line first.
        assertEquals( List.of( "25-10", "25-4" ), history.getAsJsonArray( "changesLinkList" ).asList().stream()
                                                         .map( key -> key.getAsJsonObject().get( "key" ).getAsString() ).toList() );

        // Mixes \r\n with \n and puts a meta header, a capitalised [Bugfixes] label, a German
        // group and a migration group after the general part.
        String notes = "Lines before a header.\r\n[general]\nAbout this version.\n[meta:date:2025-10-01]\n[Bugfixes]\nA fix.\n[changes:de]\nEine Änderung.\n[migration]\nMove the files.";
        // French has no lines of its own, so the untagged groups are used. The \r\n is normalised,
        // Bugfixes matches in any case, labels become #### headings and the last line gets a
        // newline. The general, meta and German lines are dropped.
        assertEquals( "Lines before a header.\n#### " + bugfixes + "\nA fix.\n#### " + PluginStoreClientPlugin.CLIENT_MSG.getMsg( "releasenotes.group.migration" )
            + "\nMove the files.\n", ReleaseNotesUtils.createLocalizedChanges( notes, "changes", "fr" ) );
        assertEquals( "Eine Änderung.\n", ReleaseNotesUtils.createLocalizedChanges( notes, "changes", "de" ) );
        // lines before any header belong to the default group
        assertEquals( "Lines before a header.\n\nAbout this version.\n\n", ReleaseNotesUtils.createLocalizedChanges( notes, "general", "en" ) );
        // A meta header is split at its colons into the group meta, key date and the rest as the
        // value.
        assertEquals( "2025-10-01", ReleaseNotesUtils.createGroupedChanges( notes, "changes" ).get( "meta" ).get( "date" ) );
        // Two meta headers give two keys in the same meta map.
        Map<String, String> meta = ReleaseNotesUtils.createGroupedChanges( "[meta:date:2025-10-01]\n[meta:author:team]", "changes" ).get( "meta" );
        assertEquals( "2025-10-01 team", meta.get( "date" ) + " " + meta.get( "author" ) );
        // no change lines in the language nor in English: the text as it is
        assertEquals( "[changes:de]\nNur deutsch.", ReleaseNotesUtils.createLocalizedChanges( "[changes:de]\nNur deutsch.", "changes", "fr" ) );
    }
}
