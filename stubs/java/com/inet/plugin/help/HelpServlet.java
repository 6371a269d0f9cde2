// Stand-in for the host platform: the /help servlet of the help plug-in, also its HelpAdminBackdoor for the plug-ins.
package com.inet.plugin.help;

import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.remote.gui.angular.AngularApplicationServlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * GET /help shows the table of contents: the help's own pages and the registered virtual help pages that are roots,
 * with their sub pages. GET /help/&lt;url&gt; shows one page: its document with all registered content processors run
 * over it, followed by links to its sub pages. A leading "history/&lt;version&gt;/" selects the changes since that
 * version and does not change the page. Plug-ins add their service methods to this servlet.
 */
public class HelpServlet extends AngularApplicationServlet implements HelpAdminBackdoor
{
    /** The help's own pages, resources "pages/&lt;key&gt;.html" next to this class. */
    private static final List<String> OWN_PAGES = List.of( "current-changes" );

    public HelpServlet()
    {
        super( "/help" );
    }

    /**
     * Host side: registers the servlet and the backdoor, as the help plug-in does before the plug-ins that use it.
     * @param manager the registry
     */
    public static void register( @Nonnull DynamicExtensionManager manager )
    {
        HelpServlet help = new HelpServlet();
        manager.register( PluginServlet.class, help );
        manager.register( HelpAdminBackdoor.class, help );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleGet( HttpServletRequest req, HttpServletResponse resp, String path, HashMap<String, String> parameter ) throws IOException
    {
        Locale locale = ClientLocale.getThreadLocale();
        String base = req.getContextPath() + getPath() + "/";
        Document doc;
        List<HelpPage> subPages = new ArrayList<>();
        if( path.isEmpty() )
        {
            doc = Document.createShell( "" );
            doc.title( "Help" );
            Element toc = doc.body().appendElement( "ul" ).addClass( "toc" );
            for( String key : OWN_PAGES )
            {
                toc.appendElement( "li" ).appendElement( "a" ).attr( "href", base + key ).text( ownPage( key ).title() );
            }
            for( VirtualHelpPage root : DynamicExtensionManager.getInstance().get( VirtualHelpPage.class ) )
            {
                if( root.addRootPageToRoots() )
                {
                    appendToc( toc, base, root.getSpecificHelpPage( root.getKey(), locale ) );
                }
            }
        }
        else
        {
            try
            {
                doc = page( path.replaceFirst( "^history/[^/]+/", "" ), locale, subPages );
            }
            catch( ClientMessageException e )
            {
                resp.setStatus( HttpServletResponse.SC_BAD_REQUEST );
                resp.setContentType( "text/plain; charset=utf-8" );
                resp.getOutputStream().write( e.getMessage().getBytes( StandardCharsets.UTF_8 ) );
                return;
            }
            if( doc == null )
            {
                resp.sendError( HttpServletResponse.SC_NOT_FOUND );
                return;
            }
            doc.body().prependElement( "p" ).appendElement( "a" ).attr( "href", base ).text( "Help" );
        }
        Element list = subPages.isEmpty() ? null : doc.body().appendElement( "ul" ).addClass( "subpages" );
        for( HelpPage sub : subPages )
        {
            if( sub instanceof VirtualHelpPage )
            {
                list.appendElement( "li" ).appendElement( "a" ).attr( "href", base + ((VirtualHelpPage)sub).getUrl() ).text( ((VirtualHelpPage)sub).getTitle() );
            }
        }
        // the page is part of the host's angular app "remotegui" with the help script help.app.js, as the module pages
        doc.head().appendElement( "link" ).attr( "rel", "stylesheet" ).attr( "href", req.getContextPath() + "/js/defaulttheme.css" );
        doc.head().appendElement( "script" ).attr( "src", req.getContextPath() + "/webjars/angular/1.8.3/angular.min.js" );
        doc.head().appendElement( "script" ).appendChild( new DataNode( "angular.module( \"remotegui\", [] );" ) );
        doc.head().appendElement( "script" ).attr( "src", req.getContextPath() + "/js/help.app.js" );
        doc.body().attr( "ng-app", "remotegui" );
        doc.outputSettings().charset( StandardCharsets.UTF_8 );
        resp.setContentType( "text/html; charset=utf-8" );
        resp.getOutputStream().write( doc.outerHtml().getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Appends the page and its sub pages as far as they are shown in the table of contents.
     */
    private static void appendToc( Element list, String base, HelpPage page )
    {
        if( !(page instanceof VirtualHelpPage) || !((VirtualHelpPage)page).showInToc() )
        {
            return;
        }
        VirtualHelpPage virtual = (VirtualHelpPage)page;
        Element item = list.appendElement( "li" );
        item.appendElement( "a" ).attr( "href", base + virtual.getUrl() ).text( virtual.getTitle() );
        List<HelpPage> children = virtual.getChildPages();
        if( !children.isEmpty() )
        {
            Element sub = item.appendElement( "ul" );
            children.forEach( child -> appendToc( sub, base, child ) );
        }
    }

    /**
     * The page for a URL, with the content processors run over it.
     * @param url the URL below the help, e.g. a page key
     * @param locale the locale
     * @param subPages receives the sub pages of the page
     * @return the page or null if there is none for the URL
     * @throws IOException if the document can't be read
     */
    private @Nullable Document page( String url, Locale locale, List<HelpPage> subPages ) throws IOException
    {
        Document doc;
        String key = url;
        if( OWN_PAGES.contains( url ) )
        {
            doc = ownPage( url );
        }
        else
        {
            VirtualHelpPage found = find( DynamicExtensionManager.getInstance().get( VirtualHelpPage.class ), url, locale );
            if( found == null )
            {
                return null;
            }
            key = found.getPageKeyForUrl( url, locale );
            VirtualHelpPage page = found.getSpecificHelpPage( key, locale );
            subPages.addAll( page.getChildPages() );
            URL document = page.getResourceForName( key );
            if( document == null )
            {
                doc = Document.createShell( "" );
                doc.body().appendElement( "h1" ).text( page.getTitle() );
            }
            else
            {
                try( InputStream in = document.openStream() )
                {
                    doc = Jsoup.parse( in, null, "" );
                }
            }
            doc.title( page.getTitle() );
        }
        HelpPageContentProcessor.processAll( key, doc, List.of(), locale );
        return doc;
    }

    /**
     * @return the first of the pages or their sub pages that serves the URL, or null
     */
    private static @Nullable VirtualHelpPage find( List<? extends HelpPage> pages, String url, Locale locale )
    {
        for( HelpPage page : pages )
        {
            if( page instanceof VirtualHelpPage )
            {
                VirtualHelpPage virtual = (VirtualHelpPage)page;
                VirtualHelpPage found = virtual.getPageKeyForUrl( url, locale ) != null ? virtual : find( virtual.getChildPages(), url, locale );
                if( found != null )
                {
                    return found;
                }
            }
        }
        return null;
    }

    private Document ownPage( String key ) throws IOException
    {
        try( InputStream in = HelpServlet.class.getResourceAsStream( "pages/" + key + ".html" ) )
        {
            return Jsoup.parse( in, "UTF-8", "" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable String getHelpPageContent( @Nonnull Locale locale, @Nonnull String key ) throws IOException
    {
        Document doc = page( key, locale, new ArrayList<>() );
        return doc == null ? null : doc.body().html();
    }

    /**
     * The stand-in keeps no search index: the pages are read anew on each request.
     */
    @Override
    public void resetSearch()
    {
        // nothing to drop
    }
}
