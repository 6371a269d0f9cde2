/*
 * Checks the store plug-in's help as the running host serves it at /help. TestHost.request returns
 * the HTTP status, a space and the body as one string, so each assertion matches text against that
 * string. The class setup loads the store's plug-in list once, and the tests then read the table
 * of contents, plug-in and category pages, release information and the offered change versions.
 * One test checks that a store update replaces the cached page objects. Another test moves the
 * page template on disk and moves it back in a finally block.
 */
package com.inet.store.client.plugin.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.plugin.ServerPluginManager;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.plugin.help.content.PluginCategoryHelpPage;
import com.inet.store.client.shared.AvailableState;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.TestHost;

/**
 * The store's help on the /help servlet of the started host, with the data of the store server stand-in.
 */
public class HelpTest
{
    @BeforeAll
    public static void loadStore() throws Exception
    {
        // Gets the shared host before anything is loaded, because the help servlet and the store
        // client run inside it.
        TestHost.get();
        // Fills the plug-in list from the store and waits until that is done, so the help pages
        // built from that list have store data to show.
        PluginConfigManager.getInstance().blockingUpdate();
    }

    @Test
    public void pageTreeHoldsPluginPagesFromTheStore() throws Exception
    {
        // The table of contents must link both a category page (pluginstore.<category>) and a
        // plug-in page (pluginstore.page.<id>).
        String toc = TestHost.request( "help", null );
        assertTrue( toc.contains( "<a href=\"/help/pluginstore.demoviz\">Visualization</a>" ), toc );
        assertTrue( toc.contains( "<a href=\"/help/pluginstore.page.demo.charts\">Demo Charts</a>" ), toc );

        String page = TestHost.request( "help/pluginstore.page.demo.charts", null );
        // The "200 " prefix is the status that TestHost.request puts before the body.
        assertTrue( page.startsWith( "200 " ), page );
        assertTrue( page.contains( "<span class=\"title\">Demo Charts</span>" ), page );
        // The expected text comes from the same message bundle as the page, so the assertion does
        // not depend on one language's wording.
        assertTrue( page.contains( ReleaseInformationProcessor.messages.getMsg( "plugininfo.installable" ) ), page );
        assertTrue( page.contains( "Shows simple bar charts on the start page." ), page );
        assertTrue( page.contains( "Added a bar chart widget." ), page );

        // a category page as the host hands it out, asked for its document first
        VirtualHelpPage category = new PluginCategoryHelpPage( new LocalizedKey( "demotools", "Tools" ) ).getSpecificHelpPage( "pluginstore.demotools", Locale.ENGLISH );
        // Asking the category page for the resource of its own name yields its HTML document, and
        // reading it as ASCII is enough to find the link text.
        try( InputStream in = category.getResourceForName( "pluginstore.demotools" ).openStream() )
        {
            assertTrue( new String( in.readAllBytes(), StandardCharsets.US_ASCII ).contains( ">Demo Notes</a>" ) );
        }
    }

    @Test
    public void releaseInformationWithVersionMarkers() throws Exception
    {
        String current = TestHost.request( "help/current-changes", null );
        assertTrue( current.contains( "First version: export lists as CSV." ), current );
        assertTrue( current.contains( "ng-controller=\"controllerHelpHistoryWrapper\"" ), current );
        // In the current changes, the placeholders and version markers of the release information
        // must already be replaced.
        assertFalse( current.contains( "RELEASE-INFORMATION" ) || current.contains( "versionmarker" ), current );

        // A history path with a version, here 25.10, renders the version headings that the plain
        // page leaves out.
        String history = TestHost.request( "help/history/25.10/current-changes", null );
        assertTrue( history.contains( "<span class=\"versionmarker\">Changes in version 25.10</span>" ), history );
        assertTrue( history.contains( "<span class=\"versionmarker\">Migration to version 25.10</span>" ), history );
    }

    @Test
    public void availableChangesVersion() throws Exception
    {
        // the store's changes are all of 25.10, the version of the host: only the current version is offered
        assertEquals( "200 [{\"key\":\"\",\"displayName\":\"" + ReleaseInformationProcessor.messages.getMsg( "changelog.label.currentVersion" ) + "\"}]",
                      TestHost.request( "help?method=availableChangesVersion", "{}" ) );
    }

    @Test
    public void storeUpdateWithPluginUpdatesResetsHelpPages() throws Exception
    {
        VirtualHelpPage root = ServerPluginManager.getInstance().getSingleInstance( VirtualHelpPage.class );
        // Keeps the page object from before the update, so that object identity can be compared
        // afterwards.
        VirtualHelpPage before = root.getSpecificHelpPage( "pluginstore", Locale.ENGLISH );
        // This is a precondition: at least one plug-in must be updateable, or the update would
        // have no plug-in updates to react to.
        assertTrue( PluginConfigManager.getInstance().getPlugins( null, null, false, null, null ).stream()
                        .anyMatch( p -> p.getAvailableState() == AvailableState.Updateable ) );
        PluginConfigManager.getInstance().blockingUpdate();
        // assertNotSame compares identity, so this passes only if the update built a new page
        // object.
        assertNotSame( before, root.getSpecificHelpPage( "pluginstore", Locale.ENGLISH ) );
    }

    @Test
    public void missingTemplateOrTextBesideThePlaceholder() throws Exception
    {
        // Path.of on the resource URI needs the template to be a file in a folder, not an entry
        // inside a jar.
        Path template = Path.of( HelpPluginSetup.class.getResource( "template/plugin-template.html" ).toURI() );
        Path moved = template.resolveSibling( "moved.html" );
        Files.move( template, moved );
        try
        {
            // Without the template, the page request answers 400 with the localized error message
            // as its body.
            assertEquals( "400 " + ReleaseInformationProcessor.messages.getMsg( "pluginPageTemplate.missing" ),
                          TestHost.request( "help/pluginstore.page.demo.charts", null ) );
            // the plug-in's content takes the place of the placeholder
            Files.writeString( template, "<html><body><div>Before <p><abbr>PLUGIN-STORE-PLACEHOLDER</abbr></p> After</div></body></html>" );
            // The whitespace is collapsed because matches needs the whole string and ".*" does not
            // cross line breaks.
            String page = TestHost.request( "help/pluginstore.page.demo.charts", null ).replaceAll( "\\s+", " " );
            assertTrue( page.matches( ".*Before .*Demo Charts.* After.*" ), page );
        }
        finally
        {
            // REPLACE_EXISTING is needed because the test wrote a new file at the template's path,
            // and the original must be back for the other tests.
            Files.move( moved, template, StandardCopyOption.REPLACE_EXISTING );
        }
    }
}
