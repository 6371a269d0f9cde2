/*
 * Serves the "store.changelog" method, which returns changelog HTML. If the website offers a
 * version higher than the running application, the changes document from PluginConfigManager is
 * used, with release notes expanded when it contains the "RELEASE-INFORMATION" marker, and
 * converted from Markdown to HTML. Otherwise, when the help plugin is loaded, the
 * "current-changes" help page in the thread locale is rendered through renderHtml. In every other
 * case, including empty content or any throwable in the help branch, the localized "not provided"
 * message is returned.
 */
package com.inet.store.client.ui.handler;

import com.inet.classloader.LoaderUtils;
import com.inet.html.InetHtmlConfiguration;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import com.inet.html.css.HTML;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.ImageInliner;
import com.inet.html.utils.Logger;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.markdown.MarkDown2Html;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.website.data.WebsiteDownloadResponseData;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.utils.Version;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.server.ReleaseNotesProcessor;
import com.inet.store.client.ui.data.ChangelogResponse;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.text.Element;

/**
 * Get current changelog
 */
public class ChangelogMethod extends ServiceMethod<Void, ChangelogResponse>
{

    /**
     * @inheritDoc
     */
    @Override
    public ChangelogResponse invoke( HttpServletRequest request, HttpServletResponse response, Void data )
        throws IOException
    {
        PluginConfigManager pluginManager = PluginConfigManager.getInstance();
        Version appVersion = ApplicationDescription.get().getVersion();
        WebsiteDownloadResponseData websiteDownload = pluginManager.getWebsiteDownload();
        // Example: a website version of 5.3 against an application at 5.2 takes this branch; no
        // website data or an equal or lower version falls through to the help page.
        if( websiteDownload != null && new Version( websiteDownload.getVersion() ).isHigherThan( appVersion ) )
        {
            String changelog = PluginConfigManager.getInstance().getChangesDocument();
            if( !StringFunctions.isEmpty( changelog ) )
            {
                if( changelog.contains( "RELEASE-INFORMATION" ) )
                {
                    // Release notes are inserted before conversion, so they pass through the
                    // Markdown renderer with the rest.
                    changelog = ReleaseNotesProcessor.insertReleaseNotes( changelog );
                }
                MarkDown2Html md = new MarkDown2Html().hardbreak( true ).blankTarget( true );
                // The converted HTML is returned directly without going through renderHtml.
                changelog = md.convert( changelog );
                return new ChangelogResponse( changelog );
            }
            else
            {
                // An empty changes document gives the message right away; the help page is not
                // tried in this branch.
                return new ChangelogResponse(
                                              PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.details.changelog.notprovided" ) );
            }
        }
        else
        {
            if( ServerPluginManager.getInstance().isPluginLoaded( "help" ) )
            {
                try
                {
                    String content =
                        ServerPluginManager.getInstance()
                                           .getSingleInstance( HelpAdminBackdoor.class )
                                           .getHelpPageContent( ClientLocale.getThreadLocale(), "current-changes" );
                    // Empty help content falls out of the try block to the final message.
                    if( !StringFunctions.isEmpty( content ) )
                    {
                        final ApplicationDescription applicationDescription = ApplicationDescription.get();
                        // The class file's resource path is the class name with dots as slashes
                        // plus ".class"; cutting that suffix off the resource URL leaves the root
                        // it was loaded from. Example: ".../app.jar!/a/b/App.class" minus
                        // "a/b/App.class" becomes ".../app.jar!/".
                        final String className = applicationDescription.getClass().getName().replace( ".", "/" ) + ".class";
                        String base = LoaderUtils.getResource( className, applicationDescription ).toString();
                        base = base.substring( 0, base.length() - className.length() );

                        // That root is the base URL the rendered help page uses for its stylesheet
                        // reference.
                        content = renderHtml( content, new URL( base ) );
                        return new ChangelogResponse( content );
                    }
                }
                catch( Throwable ex )
                {
                    // Any failure here, including a malformed URL, is only logged as a warning and
                    // the method falls through to the "not provided" message.
                    LogManager.getConfigLogger().warn( ex );
                }
            }
        }
        return new ChangelogResponse( PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.details.changelog.notprovided" ) );
    }


    /**
     * @inheritDoc
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getMethodName()
    {
        return "store.changelog";
    }

    /**
     * Render a full html document or a html document part to a modified html document to display it within this html
     * document.
     * 
     * @param html the html string
     * @param base the URL for the stylesheet reference
     * @return the html
     */
    public static String renderHtml( String html, URL base )
    {
        // Parses the HTML into a document using the browser configuration, then writes only its
        // body back out.
        InetHtmlDocument document = new InetHtmlDocument();
        document.setDocumentProperty( InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getBrowserConfig() );

        document.putProperty( "IgnoreCharsetDirective", Boolean.TRUE );
        try
        {
            if( base != null )
            {
                // The base is only set when given; with null, the document is parsed without it.
                document.putProperty( "stream", base );
            }
            document.parse( new StringReader( html ), 0 );
        }
        catch( Exception ex )
        {
            // Parse errors are logged and rendering continues with whatever the document holds.
            Logger.error( ex );
        }
        // Images are inlined after parsing and before writing, so the written body contains them.
        ImageInliner inliner = new ImageInliner();
        inliner.inlineImages( document );

        StringWriter sw = new StringWriter();
        // Only the body element is selected, so the output is a fragment without head content,
        // suitable for embedding.
        Element bodyElement = ElementUtils.getBodyElement( document );
        InetHtmlWriter writer = new InetHtmlWriter( sw, bodyElement );
        writer.setInlineMode( false ); // use css stylesheet and not inline style
        writer.setStyleContainer( HTML.Tag.SPAN ); // It's here a part of document
        writer.setWriteSelectedElementOnly( true ); // It's here a part of document
        try
        {
            writer.write();
        }
        catch( Exception ex )
        {
            // Write errors are logged; whatever already reached the StringWriter is returned,
            // which may be empty.
            Logger.error( ex );
        }
        return sw.toString();
    }
}
