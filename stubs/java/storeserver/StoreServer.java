// Stand-in for the plugin store server: answers the store API from the plugin zips in a local folder.
package storeserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small HTTP(S) server on localhost with the seven requests of the plugin store API below
 * {@code /api/pluginstore/v1}. Every answer is computed from {@code <folder>/Release/*.zip},
 * {@code <folder>/Beta/*.zip} and {@code <folder>/categories.properties}; the folder is read again
 * on every request.
 */
public class StoreServer
{
    private static final String API = "/api/pluginstore/v1";

    private static final String[] CHANNELS = { "Release", "Beta" };

    private static final String DATA = "plugin.properties.d/";

    /** Password of the temporary key store and of the trust store file. */
    public static final String STORE_PASSWORD = "changeit";

    private final File storeFolder;

    private final HttpServer server;

    private final ExecutorService executor;

    private File tempDir;

    private KeyStore trustStore;

    private File trustStoreFile;

    private List<String> certificateSerials = new ArrayList<>();

    private volatile List<String> certificateOverride;

    private final Gson gson = new Gson();

    private StoreServer( int port, File storeFolder, boolean https ) throws IOException
    {
        this.storeFolder = storeFolder;
        InetSocketAddress address = new InetSocketAddress( InetAddress.getLoopbackAddress(), port );
        if( https )
        {
            SSLContext sslContext = createServerContext();
            HttpsServer httpsServer = HttpsServer.create( address, 0 );
            httpsServer.setHttpsConfigurator( new HttpsConfigurator( sslContext ) );
            server = httpsServer;
        }
        else
        {
            server = HttpServer.create( address, 0 );
        }
        executor = Executors.newFixedThreadPool( 4, r -> {
            Thread thread = new Thread( r, "StoreServer" );
            thread.setDaemon( true );
            return thread;
        } );
        server.setExecutor( executor );
        server.createContext( API + "/", this::handle );
    }

    /**
     * Starts a server.
     *
     * @param port the port, 0 for a free port
     * @param storeFolder the folder with Release/, Beta/ and categories.properties
     * @param https true for HTTPS with a self-signed certificate for localhost made for this run
     * @return the running server
     * @throws IOException if the server can not be started
     */
    public static StoreServer start( int port, File storeFolder, boolean https ) throws IOException
    {
        StoreServer storeServer = new StoreServer( port, storeFolder, https );
        storeServer.server.start();
        return storeServer;
    }

    /**
     * @return the base URL, e.g. {@code http://localhost:9091/}; the API lies below {@code api/pluginstore/v1}
     */
    public String getBaseUrl()
    {
        String scheme = server instanceof HttpsServer ? "https" : "http";
        return scheme + "://localhost:" + server.getAddress().getPort() + "/";
    }

    /**
     * Stops the server and deletes the temporary key material.
     */
    public void stop()
    {
        server.stop( 0 );
        executor.shutdownNow();
        try
        {
            executor.awaitTermination( 5, TimeUnit.SECONDS );
        }
        catch( InterruptedException e )
        {
            Thread.currentThread().interrupt();
        }
        if( tempDir != null )
        {
            File[] files = tempDir.listFiles();
            if( files != null )
            {
                for( File file : files )
                {
                    file.delete();
                }
            }
            tempDir.delete();
        }
    }

    /**
     * @return a key store that trusts the certificate of this server (HTTPS only, else null), e.g. for a
     *         TrustManagerFactory of the default SSLContext
     */
    public KeyStore getTrustStore()
    {
        return trustStore;
    }

    /**
     * @return the same trust store as PKCS12 file (password {@link #STORE_PASSWORD}) for
     *         {@code -Djavax.net.ssl.trustStore}; null over plain HTTP. Deleted by {@link #stop()}.
     */
    public File getTrustStoreFile()
    {
        return trustStoreFile;
    }

    /**
     * Lets {@code /certificate} answer the given serial numbers instead of the real chain.
     *
     * @param serials the list to answer, null for the real chain
     */
    public void setCertificateOverride( List<String> serials )
    {
        certificateOverride = serials == null ? null : new ArrayList<>( serials );
    }

    /**
     * Makes a key pair and a self-signed certificate for localhost with keytool and builds the server
     * context and the matching trust store.
     */
    private SSLContext createServerContext() throws IOException
    {
        tempDir = Files.createTempDirectory( "storeserver" ).toFile();
        File keyStoreFile = new File( tempDir, "server.p12" );
        String keytool = new File( System.getProperty( "java.home" ), "bin/keytool" ).getPath();
        ProcessBuilder builder = new ProcessBuilder( keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                                                     "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                                                     "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", STORE_PASSWORD,
                                                     "-keypass", STORE_PASSWORD );
        builder.redirectErrorStream( true );
        Process process = builder.start();
        String output = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        try
        {
            if( process.waitFor() != 0 )
            {
                throw new IOException( "keytool failed: " + output );
            }
        }
        catch( InterruptedException e )
        {
            Thread.currentThread().interrupt();
            throw new IOException( e );
        }
        try
        {
            KeyStore keyStore = KeyStore.getInstance( "PKCS12" );
            try( InputStream in = new FileInputStream( keyStoreFile ) )
            {
                keyStore.load( in, STORE_PASSWORD.toCharArray() );
            }
            Certificate[] chain = keyStore.getCertificateChain( "localhost" );
            List<String> serials = new ArrayList<>();
            for( Certificate cert : chain )
            {
                serials.add( ((X509Certificate)cert).getSerialNumber().toString() );
            }
            certificateSerials = serials;

            trustStore = KeyStore.getInstance( "PKCS12" );
            trustStore.load( null, null );
            trustStore.setCertificateEntry( "storeserver", chain[chain.length - 1] );
            trustStoreFile = new File( tempDir, "truststore.p12" );
            try( OutputStream out = new FileOutputStream( trustStoreFile ) )
            {
                trustStore.store( out, STORE_PASSWORD.toCharArray() );
            }

            KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
            kmf.init( keyStore, STORE_PASSWORD.toCharArray() );
            SSLContext context = SSLContext.getInstance( "TLS" );
            context.init( kmf.getKeyManagers(), null, null );
            return context;
        }
        catch( GeneralSecurityException e )
        {
            throw new IOException( e );
        }
    }

    // ---------------------------------------------------------------- request dispatch

    private void handle( HttpExchange exchange ) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath().substring( API.length() );
            String method = exchange.getRequestMethod();
            String[] parts = path.substring( 1 ).split( "/" );
            boolean post = "POST".equals( method );
            switch( parts[0] )
            {
                case "list":
                    if( parts.length != 4 || !"GET".equals( method ) )
                    {
                        break;
                    }
                    sendJson( exchange, list( parts[2], "Beta".equals( parts[3] ) ) );
                    return;
                case "details":
                    if( parts.length != 1 || !post )
                    {
                        break;
                    }
                    sendJson( exchange, details( readJson( exchange ).getAsJsonArray() ) );
                    return;
                case "changes":
                    if( parts.length != 1 || !post )
                    {
                        break;
                    }
                    sendJson( exchange, changes( findPlugin( readJson( exchange ).getAsJsonObject() ) ) );
                    return;
                case "screenshot":
                    if( parts.length != 1 || !post )
                    {
                        break;
                    }
                    JsonObject screenshotKey = readJson( exchange ).getAsJsonObject();
                    Plugin plugin = findPlugin( screenshotKey.getAsJsonObject( "key" ) );
                    int index = screenshotKey.has( "screenshot" ) ? screenshotKey.get( "screenshot" ).getAsInt() : 0;
                    List<String> screenshots = plugin == null ? List.of() : plugin.screenshots();
                    if( index < 0 || index >= screenshots.size() )
                    {
                        sendError( exchange, 404, "No screenshot " + index );
                        return;
                    }
                    String name = screenshots.get( index );
                    send( exchange, 200, name.endsWith( ".svg" ) ? "image/svg+xml" : name.endsWith( ".jpg" ) ? "image/jpeg" : "image/png",
                          plugin.data.get( name ) );
                    return;
                case "category":
                    if( parts.length != 2 || !post )
                    {
                        break;
                    }
                    readJson( exchange ); // the category ids the client knows so far; not needed here
                    sendJson( exchange, category( parts[1] ) );
                    return;
                case "download":
                    if( parts.length != 1 || !post )
                    {
                        break;
                    }
                    Plugin download = findPlugin( readJson( exchange ).getAsJsonObject() );
                    if( download == null )
                    {
                        sendError( exchange, 404, "Unknown plugin" );
                        return;
                    }
                    send( exchange, 200, "application/zip", Files.readAllBytes( download.file.toPath() ) );
                    return;
                case "certificate":
                    if( parts.length != 1 || !"GET".equals( method ) )
                    {
                        break;
                    }
                    List<String> override = certificateOverride;
                    sendJson( exchange, override != null ? override : certificateSerials );
                    return;
                default:
            }
            sendError( exchange, 404, "Unknown request " + method + " " + path );
        }
        catch( JsonParseException | IllegalStateException | NullPointerException | UnsupportedOperationException e )
        {
            sendError( exchange, 400, "Bad request: " + e );
        }
        catch( Throwable e )
        {
            e.printStackTrace();
            sendError( exchange, 500, e.toString() );
        }
        finally
        {
            exchange.close();
        }
    }

    private static JsonElement readJson( HttpExchange exchange ) throws IOException
    {
        try( Reader reader = new InputStreamReader( exchange.getRequestBody(), StandardCharsets.UTF_8 ) )
        {
            return JsonParser.parseReader( reader );
        }
    }

    private void sendJson( HttpExchange exchange, Object data ) throws IOException
    {
        send( exchange, 200, "application/json; charset=utf-8", gson.toJson( data ).getBytes( StandardCharsets.UTF_8 ) );
    }

    private static void sendError( HttpExchange exchange, int status, String message ) throws IOException
    {
        send( exchange, status, "text/plain; charset=utf-8", message.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Sends an answer; also used by the product website stand-in.
     * @param exchange the request
     * @param status the status code
     * @param contentType the content type
     * @param body the body, empty for none
     * @throws IOException if sending fails
     */
    public static void send( HttpExchange exchange, int status, String contentType, byte[] body ) throws IOException
    {
        exchange.getResponseHeaders().set( "Content-Type", contentType );
        exchange.sendResponseHeaders( status, body.length == 0 ? -1 : body.length );
        try( OutputStream out = exchange.getResponseBody() )
        {
            out.write( body );
        }
    }

    // ---------------------------------------------------------------- answers

    /**
     * @param version the version of the asking product
     * @param beta true to list the Beta channel beside the Release channel
     * @return one ArtifactKey per plugin zip that fits the version
     */
    private List<Map<String, Object>> list( String version, boolean beta ) throws IOException
    {
        List<Map<String, Object>> result = new ArrayList<>();
        for( Plugin plugin : scan() )
        {
            if( ( beta || "Release".equals( plugin.channel ) ) && plugin.fits( version ) )
            {
                result.add( plugin.key() );
            }
        }
        return result;
    }

    /**
     * @param keys the requested ArtifactKeys
     * @return one PluginDetail per known key; unknown keys are left out
     */
    private List<Map<String, Object>> details( JsonArray keys ) throws IOException
    {
        List<Map<String, Object>> result = new ArrayList<>();
        for( JsonElement key : keys )
        {
            Plugin plugin = findPlugin( key.getAsJsonObject() );
            if( plugin != null )
            {
                result.add( plugin.detail() );
            }
        }
        return result;
    }

    /**
     * @param plugin the plugin or null
     * @return PluginChangesResponseData: all changelogs and migrations of the zip by major.minor
     */
    private static Map<String, Object> changes( Plugin plugin )
    {
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, String> changelogs = new TreeMap<>();
        Map<String, String> migrations = new TreeMap<>();
        if( plugin != null )
        {
            for( String name : plugin.data.keySet() )
            {
                collectVersionText( plugin, name, "changelog/changelog.", changelogs );
                collectVersionText( plugin, name, "migration/migration.", migrations );
            }
        }
        result.put( "changelogs", changelogs );
        result.put( "migrations", migrations );
        return result;
    }

    private static void collectVersionText( Plugin plugin, String name, String prefix, Map<String, String> target )
    {
        if( name.startsWith( prefix ) && name.endsWith( ".txt" ) )
        {
            target.put( name.substring( prefix.length(), name.length() - 4 ), plugin.text( name ) );
        }
    }

    /**
     * @param id the category id
     * @return {lang: name} from categories.properties; empty for an unknown category
     */
    private Map<String, String> category( String id ) throws IOException
    {
        Map<String, String> result = new TreeMap<>();
        File file = new File( storeFolder, "categories.properties" );
        if( file.isFile() )
        {
            Properties props = new Properties();
            try( Reader reader = new InputStreamReader( new FileInputStream( file ), StandardCharsets.UTF_8 ) )
            {
                props.load( reader );
            }
            for( String name : props.stringPropertyNames() )
            {
                if( name.equals( id ) )
                {
                    result.put( "en", props.getProperty( name ) );
                }
                else if( name.startsWith( id + "." ) && name.indexOf( '.', id.length() + 1 ) < 0 )
                {
                    result.put( name.substring( id.length() + 1 ), props.getProperty( name ) );
                }
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- store folder

    /**
     * @return all plugin zips of the store folder, sorted by id, channel and version
     */
    private List<Plugin> scan() throws IOException
    {
        List<Plugin> result = new ArrayList<>();
        for( String channel : CHANNELS )
        {
            File[] files = new File( storeFolder, channel ).listFiles( ( dir, name ) -> name.endsWith( ".zip" ) );
            if( files == null )
            {
                continue;
            }
            for( File file : files )
            {
                Plugin plugin = Plugin.read( file, channel );
                if( plugin != null )
                {
                    result.add( plugin );
                }
            }
        }
        result.sort( Comparator.comparing( ( Plugin p ) -> p.id ).thenComparing( p -> p.channel ).thenComparing( p -> p.version ) );
        return result;
    }

    /**
     * @param key an ArtifactKey: id, version, channel, optional classifier
     * @return the matching plugin zip or null
     */
    private Plugin findPlugin( JsonObject key ) throws IOException
    {
        if( key == null || !key.has( "id" ) || !key.has( "version" ) || !key.has( "channel" ) )
        {
            return null;
        }
        String id = key.get( "id" ).getAsString();
        // ArtifactKey.from splits an id at its first '-' into id and classifier
        String classifier = key.has( "classifier" ) ? key.get( "classifier" ).getAsString() : "";
        if( !classifier.isEmpty() && !"jar".equals( classifier ) && !"plugin".equals( classifier ) )
        {
            id += "-" + classifier;
        }
        String version = key.get( "version" ).getAsString();
        String channel = key.get( "channel" ).getAsString();
        for( Plugin plugin : scan() )
        {
            if( plugin.id.equals( id ) && plugin.version.equals( version ) && plugin.channel.equals( channel ) )
            {
                return plugin;
            }
        }
        return null;
    }

    /**
     * One plugin zip: its descriptor and the entries below plugin.properties.d/ (keyed without that
     * prefix, in name order).
     */
    private static class Plugin
    {
        private final File file;

        private final String channel;

        private final Properties props = new Properties();

        private final TreeMap<String, byte[]> data = new TreeMap<>();

        private String id;

        private String version;

        private Plugin( File file, String channel )
        {
            this.file = file;
            this.channel = channel;
        }

        /**
         * @return the plugin or null if the zip has no plugin.properties with id and version
         */
        private static Plugin read( File file, String channel ) throws IOException
        {
            Plugin plugin = new Plugin( file, channel );
            boolean descriptor = false;
            try( ZipFile zip = new ZipFile( file ) )
            {
                for( ZipEntry entry : java.util.Collections.list( zip.entries() ) )
                {
                    String name = entry.getName();
                    if( "plugin.properties".equals( name ) )
                    {
                        try( Reader reader = new InputStreamReader( zip.getInputStream( entry ), StandardCharsets.UTF_8 ) )
                        {
                            plugin.props.load( reader );
                        }
                        descriptor = true;
                    }
                    else if( name.startsWith( DATA ) && !entry.isDirectory() )
                    {
                        try( InputStream in = zip.getInputStream( entry ) )
                        {
                            plugin.data.put( name.substring( DATA.length() ), in.readAllBytes() );
                        }
                    }
                }
            }
            plugin.id = plugin.props.getProperty( "id", "" ).trim();
            plugin.version = plugin.props.getProperty( "version", "" ).trim();
            if( !descriptor || plugin.id.isEmpty() || plugin.version.isEmpty() )
            {
                System.err.println( "StoreServer: skipping " + file + ": no plugin.properties with id and version" );
                return null;
            }
            return plugin;
        }

        private Map<String, Object> key()
        {
            Map<String, Object> key = new LinkedHashMap<>();
            key.put( "id", id );
            key.put( "version", version );
            key.put( "channel", channel );
            return key;
        }

        private Map<String, Object> detail() throws IOException
        {
            Map<String, Object> detail = key();
            detail.put( "app", props.getProperty( "app" ) );
            detail.put( "icon", base64( data.get( "icon.svg" ) ) );
            detail.put( "teaser", base64( data.get( "teaser.png" ) ) );
            detail.put( "screenshotCount", screenshots().size() );
            String majorMinor = majorMinor();
            detail.put( "changelog", text( "changelog/changelog." + majorMinor + ".txt" ) );
            detail.put( "migration", text( "migration/migration." + majorMinor + ".txt" ) );
            detail.put( "displayNames", localized( "displayName" ) );
            detail.put( "descriptions", localized( "description" ) );
            detail.put( "categories", split( "group" ) );
            detail.put( "dependencies", ids( split( "dependencies" ) ) );
            detail.put( "optionalDependencies", ids( split( "optionalDependencies" ) ) );
            detail.put( "size", file.length() );
            detail.put( "sha1", sha1() );
            detail.put( "flags", split( "flags" ) );
            return detail;
        }

        /**
         * @param coreVersion the version of the asking product
         * @return true if the plugin needs no core version or one that the version starts with, as an install checks it
         */
        private boolean fits( String coreVersion )
        {
            for( String dependency : split( "dependencies" ) )
            {
                if( dependency.startsWith( "inetcore:" ) && !coreVersion.startsWith( dependency.substring( 9 ) ) )
                {
                    return false;
                }
            }
            return true;
        }

        private List<String> screenshots()
        {
            List<String> result = new ArrayList<>();
            for( String name : data.keySet() )
            {
                if( name.startsWith( "screenshot_" ) )
                {
                    result.add( name );
                }
            }
            return result;
        }

        /**
         * @return e.g. "25.10" for "25.10.3"
         */
        private String majorMinor()
        {
            String[] parts = version.split( "\\." );
            return parts.length > 1 ? parts[0] + "." + parts[1] : version;
        }

        private String text( String name )
        {
            byte[] bytes = data.get( name );
            return bytes == null ? null : new String( bytes, StandardCharsets.UTF_8 );
        }

        /**
         * @return {lang: text} from "key" (as "en") and "key.lang"
         */
        private Map<String, String> localized( String key )
        {
            Map<String, String> result = new TreeMap<>();
            for( String name : props.stringPropertyNames() )
            {
                if( name.equals( key ) )
                {
                    result.put( "en", props.getProperty( name ) );
                }
                else if( name.startsWith( key + "." ) )
                {
                    result.put( name.substring( key.length() + 1 ), props.getProperty( name ) );
                }
            }
            return result;
        }

        /**
         * @return the non-empty semicolon separated entries of a descriptor key
         */
        private List<String> split( String key )
        {
            List<String> result = new ArrayList<>();
            for( String entry : props.getProperty( key, "" ).split( ";" ) )
            {
                if( !entry.trim().isEmpty() )
                {
                    result.add( entry.trim() );
                }
            }
            return result;
        }

        /**
         * @return the entries without their ":version" part
         */
        private static List<String> ids( List<String> entries )
        {
            List<String> result = new ArrayList<>();
            for( String entry : entries )
            {
                int colon = entry.indexOf( ':' );
                result.add( colon < 0 ? entry : entry.substring( 0, colon ).trim() );
            }
            return result;
        }

        private String sha1() throws IOException
        {
            try
            {
                MessageDigest digest = MessageDigest.getInstance( "SHA-1" );
                byte[] hash = digest.digest( Files.readAllBytes( file.toPath() ) );
                StringBuilder hex = new StringBuilder();
                for( byte b : hash )
                {
                    hex.append( String.format( "%02x", b & 0xff ) );
                }
                return hex.toString();
            }
            catch( GeneralSecurityException e )
            {
                throw new IOException( e );
            }
        }

        private static String base64( byte[] bytes )
        {
            return bytes == null ? null : Base64.getEncoder().encodeToString( bytes );
        }
    }

    /**
     * Runs the server alone until the process is stopped.
     *
     * @param args store folder, port (default 9091), optional "https"
     * @throws Exception on start failure
     */
    public static void main( String[] args ) throws Exception
    {
        if( args.length < 1 )
        {
            System.err.println( "usage: StoreServer <storeFolder> [port] [https]" );
            System.exit( 1 );
        }
        int port = args.length > 1 ? Integer.parseInt( args[1] ) : 9091;
        boolean https = args.length > 2 && "https".equalsIgnoreCase( args[2] );
        StoreServer storeServer = start( port, new File( args[0] ), https );
        Runtime.getRuntime().addShutdownHook( new Thread( storeServer::stop ) );
        System.out.println( "Store server running at " + storeServer.getBaseUrl() + " (folder " + new File( args[0] ).getAbsolutePath() + ")" );
        if( https )
        {
            System.out.println( "Trust store: " + storeServer.getTrustStoreFile() + " (PKCS12, password " + STORE_PASSWORD + ")" );
        }
    }
}
