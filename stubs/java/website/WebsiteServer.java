// Stand-in for the product website: answers the newest version of a product, its changes and its downloads from a local folder.
package website;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import storeserver.StoreServer;

/**
 * A small HTTP server on localhost. Each product is a folder {@code <folder>/<productId>/} with one folder per
 * version: {@code version.properties} (date=yyyy-mm-dd, beta=true|false), {@code changes_<language>.md} and the
 * download files. The folder is read again on every request.
 */
public class WebsiteServer
{
    private static final String PROPERTIES = "version.properties";

    private final File folder;

    private final HttpServer server;

    private WebsiteServer( int port, File folder ) throws IOException
    {
        this.folder = folder;
        server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
        server.createContext( "/", this::handle );
    }

    /**
     * Starts a server.
     * @param port the port, 0 for a free port
     * @param folder the folder with a folder per product
     * @return the running server
     * @throws IOException if the server can not be started
     */
    public static WebsiteServer start( int port, File folder ) throws IOException
    {
        WebsiteServer website = new WebsiteServer( port, folder );
        website.server.start();
        return website;
    }

    /**
     * @return the base URL, e.g. {@code http://localhost:9092/}
     */
    public String getBaseUrl()
    {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /**
     * Stops the server.
     */
    public void stop()
    {
        server.stop( 0 );
    }

    /**
     * GET {@code api/<product>/newest?beta=<bool>}: JSON {version, date, beta, downloads: [{label, link}]};
     * GET {@code api/<product>/changes?beta=<bool>&lang=<language>}: the changes document (markdown) of that version,
     * the English one if the language has none; GET {@code download/[beta/]<product>/<version>/<file>}: a download.
     * No such version, document or file: 404.
     */
    private void handle( HttpExchange exchange ) throws IOException
    {
        try
        {
            String[] parts = exchange.getRequestURI().getPath().substring( 1 ).split( "/" );
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getQuery();
            for( String pair : rawQuery == null ? new String[0] : rawQuery.split( "&" ) )
            {
                String[] keyValue = pair.split( "=", 2 );
                query.put( keyValue[0], keyValue.length > 1 ? keyValue[1] : "" );
            }
            boolean beta = Boolean.parseBoolean( query.get( "beta" ) );
            File version = parts.length == 3 && parts[0].equals( "api" ) && !parts[1].startsWith( "." ) ? newest( parts[1], beta ) : null;
            if( version != null && parts[2].equals( "newest" ) )
            {
                StoreServer.send( exchange, 200, "application/json; charset=utf-8", describe( parts[1], version ).toString().getBytes( StandardCharsets.UTF_8 ) );
            }
            else if( version != null && parts[2].equals( "changes" ) )
            {
                File changes = new File( version, "changes_" + query.getOrDefault( "lang", "" ).replaceAll( "[^a-z]", "" ) + ".md" );
                sendFile( exchange, changes.isFile() ? changes : new File( version, "changes_en.md" ), "text/markdown; charset=utf-8" );
            }
            else if( parts.length >= 4 && parts[0].equals( "download" ) )
            {
                // the product, version and file name; a beta's link has "beta/" before them
                int start = parts[1].equals( "beta" ) ? 2 : 1;
                boolean valid = parts.length == start + 3 && Arrays.stream( parts ).noneMatch( part -> part.startsWith( "." ) );
                File file = valid ? new File( folder, parts[start] + "/" + parts[start + 1] + "/" + parts[start + 2] ) : null;
                sendFile( exchange, file != null && isDownload( file ) ? file : null, "application/octet-stream" );
            }
            else
            {
                StoreServer.send( exchange, 404, "text/plain", new byte[0] );
            }
        }
        finally
        {
            exchange.close();
        }
    }

    /**
     * The newest version folder of a product, by numeric comparison of the dot separated parts.
     * @param beta whether beta versions count
     */
    private File newest( String product, boolean beta ) throws IOException
    {
        File newest = null;
        File[] versions = new File( folder, product ).listFiles( file -> new File( file, PROPERTIES ).isFile() );
        for( File version : versions == null ? new File[0] : versions )
        {
            if( ( beta || !isBeta( version ) ) && ( newest == null || compare( version.getName(), newest.getName() ) > 0 ) )
            {
                newest = version;
            }
        }
        return newest;
    }

    private static int compare( String version1, String version2 )
    {
        String[] parts1 = version1.split( "\\." );
        String[] parts2 = version2.split( "\\." );
        for( int i = 0; i < Math.max( parts1.length, parts2.length ); i++ )
        {
            int diff = Integer.compare( i < parts1.length ? Integer.parseInt( parts1[i] ) : 0, i < parts2.length ? Integer.parseInt( parts2[i] ) : 0 );
            if( diff != 0 )
            {
                return diff;
            }
        }
        return 0;
    }

    private static Properties properties( File version ) throws IOException
    {
        Properties properties = new Properties();
        try( InputStream in = new FileInputStream( new File( version, PROPERTIES ) ) )
        {
            properties.load( in );
        }
        return properties;
    }

    private static boolean isBeta( File version ) throws IOException
    {
        return Boolean.parseBoolean( properties( version ).getProperty( "beta" ) );
    }

    /**
     * A download is every file of a version folder except its properties and changes documents.
     */
    private static boolean isDownload( File file )
    {
        String name = file.getName();
        return file.isFile() && !name.equals( PROPERTIES ) && !( name.startsWith( "changes_" ) && name.endsWith( ".md" ) );
    }

    /**
     * The version with its date and the links of its downloads; a beta's links lie below "download/beta/".
     */
    private JsonObject describe( String product, File version ) throws IOException
    {
        Properties properties = properties( version );
        boolean beta = Boolean.parseBoolean( properties.getProperty( "beta" ) );
        JsonObject result = new JsonObject();
        result.addProperty( "version", version.getName() );
        result.addProperty( "date", properties.getProperty( "date" ) );
        result.addProperty( "beta", beta );
        JsonArray downloads = new JsonArray();
        File[] files = version.listFiles( WebsiteServer::isDownload );
        Arrays.sort( files );
        for( File file : files )
        {
            JsonObject download = new JsonObject();
            download.addProperty( "label", file.getName() );
            download.addProperty( "link", getBaseUrl() + "download/" + ( beta ? "beta/" : "" ) + product + "/" + version.getName() + "/" + file.getName() );
            downloads.add( download );
        }
        result.add( "downloads", downloads );
        return result;
    }

    private static void sendFile( HttpExchange exchange, File file, String contentType ) throws IOException
    {
        if( file == null || !file.isFile() )
        {
            StoreServer.send( exchange, 404, "text/plain", new byte[0] );
            return;
        }
        StoreServer.send( exchange, 200, contentType, Files.readAllBytes( file.toPath() ) );
    }
}
