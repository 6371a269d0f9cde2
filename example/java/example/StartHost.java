// Start example: plays the host platform. It starts the store server and website stand-ins, loads the plug-in the way
// the host does (registerHelp, registerExtension, init) and serves what the plug-in registered on localhost.
package example;

import com.inet.config.internal.NodeRestarter;
import com.inet.file.CombinedFileDescription;
import com.inet.globalbanner.GlobalBanner;
import com.inet.globalbanner.GlobalBannerManager;
import com.inet.http.PluginServlet;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.notification.Notification;
import com.inet.notification.NotificationGroup;
import com.inet.notification.NotificationManager;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.setupwizard.SetupWizard;
import com.inet.store.client.PluginStoreClientPlugin;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import static com.inet.lib.util.StringFunctions.encodeHTML;

import storeserver.StoreServer;
import website.WebsiteServer;

public class StartHost
{
    /** The version of the host's core. */
    public static final String CORE_VERSION = "25.10.587";

    private final StoreServer storeServer;

    private final WebsiteServer websiteServer;

    private final Server server;

    private final HelpProviderImpl helpProviders = new HelpProviderImpl( "root", 0, null );

    /**
     * Starts the store server and website stand-ins, the plug-in and the web server.
     * @param port the web server port, 0 for a free one
     * @param storeFolder the folder of the store server stand-in, with its sample plug-ins
     * @throws Exception if a server does not start
     */
    public StartHost( int port, File storeFolder ) throws Exception
    {
        // Boolean.getBoolean is true only when store.https is set to "true", ignoring case; any
        // other value, or none, keeps plain HTTP.
        storeServer = StoreServer.start( Integer.getInteger( "store.port", 9091 ), storeFolder, Boolean.getBoolean( "store.https" ) );
        if( System.getProperty( "store.baseurl" ) == null )
        {
            System.setProperty( "store.baseurl", storeServer.getBaseUrl() );
        }
        websiteServer = WebsiteServer.start( Integer.getInteger( "website.port", 9092 ), new File( System.getProperty( "website.folder", "stubs/website" ) ) );
        if( System.getProperty( "website.baseurl" ) == null )
        {
            System.setProperty( "website.baseurl", websiteServer.getBaseUrl() );
        }
        if( storeServer.getTrustStoreFile() != null && System.getProperty( "javax.net.ssl.trustStore" ) == null )
        {
            // over HTTPS the JVM trusts the stand-in's key made for this run
            System.setProperty( "javax.net.ssl.trustStore", storeServer.getTrustStoreFile().getPath() );
            System.setProperty( "javax.net.ssl.trustStorePassword", StoreServer.STORE_PASSWORD );
            System.setProperty( "javax.net.ssl.trustStoreType", "PKCS12" );
        }

        // two plug-in folders: the plug-ins shipped with the host, where the first start puts those the example has installed,
        // and the folder that installs and updates go into
        File dataDir = new File( System.getProperty( "host.datadir", "hostdata" ) );
        File shippedDir = new File( dataDir, "shipped-plugins" );
        // listFiles returns null when the installed folder is missing; then nothing is copied, but
        // the shipped folder is still created.
        File[] installed = new File( storeFolder, "installed" ).listFiles();
        // Copying happens only on the run that creates the shipped folder. Later runs keep its
        // contents even when the installed folder changes, and nothing is copied if mkdirs fails.
        if( !shippedDir.exists() && shippedDir.mkdirs() && installed != null )
        {
            for( File zip : installed )
            {
                Files.copy( zip.toPath(), new File( shippedDir, zip.getName() ).toPath(), StandardCopyOption.REPLACE_EXISTING );
            }
        }

        // The shipped folder is listed first. host.coreversion replaces CORE_VERSION, which equals
        // the plug-in's own declared version, 25.10.587.
        ServerPluginManager spm = ServerPluginManager.create( List.of( shippedDir, new File( dataDir, "plugins" ) ), System.getProperty( "host.coreversion", CORE_VERSION ), "remotegui", "htmlengine", "theme", "setupwizard", "help" );
        // the help plug-in, a dependency, registers its /help servlet before the plug-in starts
        spm.runIfPluginLoaded( "help", () -> com.inet.plugin.help.HelpServlet.register( spm ) );
        // Same order as the host: add the plug-in, then registerHelp, registerExtension, init and
        // fireInitFinished. init relies on fields set in registerExtension and throws a
        // NullPointerException if it runs first.
        PluginStoreClientPlugin plugin = new PluginStoreClientPlugin();
        spm.addBuiltInPlugin( plugin );
        plugin.registerHelp( helpProviders );
        plugin.registerExtension( spm );
        plugin.init( spm );
        spm.fireInitFinished();
        // the setup wizard runs the steps that have pending tasks, e.g. after a change of the core version; a restart loads
        // the plug-ins that a step changed
        spm.runIfPluginLoaded( "setupwizard", () -> {
            if( SetupWizard.run( spm ) )
            {
                NodeRestarter.restartAllServerNodes();
            }
        } );
        // Runs after init, so a HelpProviderContainer registered in init also gets the root
        // provider.
        for( HelpProviderContainer container : spm.get( HelpProviderContainer.class ) )
        {
            container.add( helpProviders );
        }

        server = new Server( port );
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath( "/" );
        for( PluginServlet servlet : spm.get( PluginServlet.class ) )
        {
            ServletHolder holder = holder( servlet );
            holder.getRegistration().setMultipartConfig( new MultipartConfigElement( System.getProperty( "java.io.tmpdir" ) ) );
            context.addServlet( holder, servlet.getPathSpec() );
            context.addServlet( holder, servlet.getPathSpec() + "/*" );
        }
        // For example, "/js/store.js" serves every description named "store.js".
        context.addServlet( new ServletHolder( new CombinedFileServlet( spm ) ), "/js/*" );
        context.addServlet( new ServletHolder( new WebjarServlet() ), "/webjars/*" );
        // the root: the menu, and "?method=<name>" calls to the registered service methods, e.g. website.download.<product>
        context.addServlet( holder( new MenuServlet( spm ) ), "" );
        // Events are registered before the server starts, so the first client message already
        // finds its event.
        for( WebSocketEvent<?> event : spm.get( WebSocketEvent.class ) )
        {
            WebSocketEventHandler.getInstance().registerEvent( event );
        }
        // A new SocketEndpoint is made for each connection, since each one holds the state of a
        // single client.
        JettyWebSocketServletContainerInitializer.configure( context, ( servletContext, container ) -> container.addMapping( "/ws", ( req, resp ) -> new SocketEndpoint() ) );
        server.setHandler( context );
        server.start();
    }

    /**
     * @return the URL of the web server, ends with "/"
     */
    public String getUrl()
    {
        // The port comes from the running server, so with port 0 this is the port that was
        // actually bound.
        return "http://localhost:" + server.getURI().getPort() + "/";
    }

    /**
     * @return the store server stand-in
     */
    public StoreServer getStoreServer()
    {
        return storeServer;
    }

    /**
     * @param servlet a servlet of the host or the plug-in
     * @return it as a servlet of the web server
     */
    private static ServletHolder holder( PluginServlet servlet )
    {
        // Every HTTP method goes to the single service method of the wrapped servlet.
        return new ServletHolder( new HttpServlet()
        {
            @Override
            protected void service( HttpServletRequest req, HttpServletResponse resp ) throws jakarta.servlet.ServletException, IOException
            {
                servlet.service( req, resp );
            }
        } );
    }

    /**
     * Stops the web server and the store server and website stand-ins.
     * @throws Exception if stopping fails
     */
    public void stop() throws Exception
    {
        server.stop();
        storeServer.stop();
        websiteServer.stop();
    }

    /**
     * Serves the registered combined files by name; files of the same name are joined by their order.
     */
    private static class CombinedFileServlet extends HttpServlet
    {
        private final ServerPluginManager spm;

        CombinedFileServlet( ServerPluginManager spm )
        {
            this.spm = spm;
        }

        @Override
        protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException
        {
            // "/js/store.js" gives "store.js"; "/js" alone gives "", which normally matches
            // nothing and answers 404.
            String name = req.getPathInfo() == null ? "" : req.getPathInfo().substring( 1 );
            List<CombinedFileDescription> files = new ArrayList<>();
            for( CombinedFileDescription description : spm.get( CombinedFileDescription.class ) )
            {
                if( description.getFileName().equals( name ) )
                {
                    files.add( description );
                }
            }
            if( files.isEmpty() )
            {
                resp.sendError( HttpServletResponse.SC_NOT_FOUND );
                return;
            }
            // Lower order comes first. List.sort is stable, so files with equal orders keep their
            // registration order.
            files.sort( Comparator.comparingInt( CombinedFileDescription::getOrder ) );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for( CombinedFileDescription description : files )
            {
                out.write( description.getFile().getContent() );
                // The newline keeps the last line of one file apart from the first line of the
                // next, for example a trailing line comment in a script.
                out.write( '\n' );
            }
            // The whole response takes the content type of the first file after sorting.
            resp.setContentType( files.get( 0 ).getFile().getContentType() );
            out.writeTo( resp.getOutputStream() );
        }
    }

    /**
     * Serves the files of the web packages on the class path (META-INF/resources/webjars/…), e.g. AngularJS.
     */
    private static class WebjarServlet extends HttpServlet
    {
        @Override
        protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException
        {
            String name = req.getPathInfo() == null ? "" : req.getPathInfo();
            // Paths ending in "/" never look up a resource, so folders are not listed.
            java.net.URL url = name.endsWith( "/" ) ? null : getClass().getResource( "/META-INF/resources/webjars" + name );
            // Only ".js" gets an explicit type; for every other file an empty one is passed on.
            String contentType = name.endsWith( ".js" ) ? "application/javascript; charset=utf-8" : "";
            AngularContentService.serveStaticContent( req, resp, url, contentType, true );
        }
    }

    /**
     * One websocket client at "/ws": tells it its connection id and hands its messages to the WebSocketEventHandler.
     */
    public static class SocketEndpoint extends Session.Listener.AbstractAutoDemanding
    {
        private WebsocketConnection connection;

        @Override
        public void onWebSocketOpen( Session session )
        {
            super.onWebSocketOpen( session );
            // Sending is asynchronous with a callback that ignores the result, so a failed send is
            // not reported.
            connection = new WebsocketConnection( text -> session.sendText( text, Callback.NOOP ) );
            WebSocketEventHandler.getInstance().connectionOpened( connection );
            // The first event a client receives carries its polling id.
            connection.sendEvent( new WebSocketEventData( "connection.id", connection.getPollingID() ) );
        }

        @Override
        public void onWebSocketText( String message )
        {
            try
            {
                WebSocketEventHandler.getInstance().handleMessage( connection, message );
            }
            catch( Exception e )
            {
                // A failing message is answered with an "error" event to the same client, and the
                // connection stays open.
                connection.sendEvent( new WebSocketEventData( "error", e.getMessage() ) );
            }
        }

        @Override
        public void onWebSocketClose( int statusCode, String reason )
        {
            WebSocketEventHandler.getInstance().connectionClosed( connection );
        }
    }

    /**
     * The host's menu: one link for each registered module with the global banners shown in it, and the current
     * notifications under the name of their group; it also answers the registered service methods.
     */
    private static class MenuServlet extends AngularApplicationServlet
    {
        private final ServerPluginManager spm;

        MenuServlet( ServerPluginManager spm )
        {
            super( "" );
            this.spm = spm;
            // Only service methods registered before this constructor runs are added; the host
            // builds it after init.
            spm.get( ServiceMethod.class ).forEach( this::addServiceMethod );
        }

        @Override
        public void handleGet( HttpServletRequest req, HttpServletResponse resp, String subPath, HashMap<String, String> parameter ) throws IOException
        {
            StringBuilder html = new StringBuilder( "<!DOCTYPE html><html><head><title>Host</title></head><body><ul>\n" );
            for( IModule module : spm.get( IModule.class ) )
            {
                // Module paths start with "/"; "/store" becomes "store", a link relative to the
                // root.
                String path = module.getPath().substring( 1 );
                // The icon is read on every request, and an icon that cannot be read fails the
                // whole page with an IOException.
                html.append( "<li><a href=\"" ).append( path ).append( "\"><img src=\"data:image/png;base64," )
                    .append( java.util.Base64.getEncoder().encodeToString( module.getBigIconUrl( 32 ).openStream().readAllBytes() ) )
                    .append( "\" alt=\"\"> " ).append( module.getName() ).append( "</a>" );
                // the banners shown above this app
                for( GlobalBanner banner : GlobalBannerManager.getInstance().getGlobalBanners() )
                {
                    // Banners are checked for no user (null), so only those available without a
                    // user appear.
                    if( banner.isAvailableForUser( null ) && banner.isVisibleInApp( module.getPath() ) )
                    {
                        html.append( "<div class=\"banner banner-" ).append( banner.getBannerType() ).append( "\">" ).append( encodeHTML( banner.getText(), true ) );
                        if( banner.getLink() != null )
                        {
                            html.append( " <a href=\"" ).append( encodeHTML( banner.getLink().getUrl(), false ) ).append( "\">" )
                                .append( encodeHTML( banner.getLink().getText(), false ) ).append( "</a>" );
                        }
                        html.append( "</div>" );
                    }
                }
                html.append( "</li>\n" );
            }
            html.append( "</ul>\n" );
            // the current notifications by their group
            for( NotificationGroup group : spm.get( NotificationGroup.class ) )
            {
                // Groups without notifications get no heading at all.
                List<Notification> notifications = NotificationManager.getInstance().getNotifications( group.getExtensionName() );
                if( !notifications.isEmpty() )
                {
                    html.append( "<h2>" ).append( encodeHTML( group.getDisplayName(), false ) ).append( "</h2><ul>\n" );
                    for( Notification notification : notifications )
                    {
                        html.append( "<li class=\"notification\"><a href=\"" ).append( encodeHTML( notification.getTargetUrl() == null ? "" : notification.getTargetUrl(), false ) ).append( "\">" )
                            .append( encodeHTML( notification.getTitle(), false ) ).append( "</a> " ).append( encodeHTML( notification.getMessage(), true ) ).append( "</li>\n" );
                    }
                    html.append( "</ul>\n" );
                }
            }
            html.append( "</body></html>" );
            resp.setContentType( "text/html; charset=utf-8" );
            resp.getOutputStream().write( html.toString().getBytes( StandardCharsets.UTF_8 ) );
        }
    }

    /**
     * Starts the host: system properties host.port (8080), store.port (9091), store.https, host.datadir (hostdata),
     * store.folder (stubs/store), website.port (9092), website.folder (stubs/website).
     * @param args not used
     * @throws Exception if a server does not start
     */
    public static void main( String[] args ) throws Exception
    {
        StartHost host = new StartHost( Integer.getInteger( "host.port", 8080 ), new File( System.getProperty( "store.folder", "stubs/store" ) ) );
        System.out.println( "Host serves " + host.getUrl() + " - the store: " + host.getUrl() + "store" );
        // Blocks until the server stops.
        host.server.join();
    }
}
