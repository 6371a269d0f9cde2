package example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * One host for the tests of a class (each test class runs in a JVM of its own), started as the README's start command starts it, with its data in a temp folder
 * (unless the class set host.datadir) and free ports; the store folder is store.folder (default stubs/store).
 */
public class TestHost
{
    /**
     * One host per JVM; each test class runs in a JVM of its own.
     */
    private static StartHost host;

    /**
     * @return the started host
     * @throws Exception if it does not start
     */
    public static synchronized StartHost get() throws Exception
    {
        if( host == null )
        {
            // A data folder the class set beforehand is kept.
            if( System.getProperty( "host.datadir" ) == null )
            {
                System.setProperty( "host.datadir", Files.createTempDirectory( "hostdata" ).toString() );
            }
            // Port 0 lets the system pick free ports, so test JVMs running side by side do not
            // clash.
            System.setProperty( "store.port", "0" );
            System.setProperty( "website.port", "0" );
            // store.folder is read only here, so it must be set before the first get().
            host = new StartHost( 0, new File( System.getProperty( "store.folder", "stubs/store" ) ) );
        }
        return host;
    }

    /**
     * Sends a request to the host.
     * @param path the path below the host's root
     * @param json the JSON body of a POST, null for a GET
     * @return the status code and the answer, as "code body"
     * @throws Exception if the request fails
     */
    public static String request( String path, String json ) throws Exception
    {
        return requestTo( get().getUrl() + path, json );
    }

    /**
     * Sends a request.
     * @param url the URL, e.g. of a host in a JVM of its own
     * @param json the JSON body of a POST, null for a GET
     * @return the status code and the answer, as "code body"
     * @throws Exception if the request fails
     */
    public static String requestTo( String url, String json ) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)new URL( url ).openConnection();
        if( json != null )
        {
            connection.setDoOutput( true );
            connection.setRequestProperty( "Content-Type", "application/json; charset=utf-8" );
            try( OutputStream out = connection.getOutputStream() )
            {
                out.write( json.getBytes( StandardCharsets.UTF_8 ) );
            }
        }
        int code = connection.getResponseCode();
        // Codes from 400 up have their body on the error stream, which may be null; the next line
        // gives an empty body then.
        try( InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream() )
        {
            return code + " " + ( in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        }
        catch( IOException e )
        {
            // If the body cannot be read, the code is still returned.
            return code + " ";
        }
    }

    /**
     * Starts the host as start.sh does, in a JVM of its own, with free ports; its output goes to host.log in the data folder.
     * @param dataDir the data folder
     * @param settings further settings, e.g. "-Dhost.processstarter=true"
     * @return the started process
     * @throws Exception if it does not start
     */
    public static Process startProcess( File dataDir, String... settings ) throws Exception
    {
        File log = new File( dataDir, "host.log" );
        // Deleted so that processUrl cannot match the URL of an earlier run.
        log.delete();
        // The same java executable and class path as this JVM.
        List<String> command = new ArrayList<>( List.of( ProcessHandle.current().info().command().get(), "-cp", System.getProperty( "java.class.path" ),
                                                         "-Dhost.datadir=" + dataDir, "-Dhost.port=0", "-Dstore.port=0", "-Dwebsite.port=0" ) );
        // The settings go before the main class so that they are JVM options.
        command.addAll( List.of( settings ) );
        command.add( "example.StartHost" );
        // Output and errors both go to host.log, which processUrl reads.
        return new ProcessBuilder( command ).redirectErrorStream( true ).redirectOutput( log ).start();
    }

    /**
     * @param host a host started by startProcess
     * @param dataDir its data folder
     * @return the URL that the started host prints
     * @throws Exception if it ends first
     */
    public static String processUrl( Process host, File dataDir ) throws Exception
    {
        File log = new File( dataDir, "host.log" );
        // At most 600 checks 50 ms apart, about 30 seconds; stops early if the process ends.
        for( int i = 0; i < 600 && host.isAlive(); i++ )
        {
            Matcher matcher = Pattern.compile( "Host serves (\\S+)" ).matcher( Files.readString( log.toPath() ) );
            if( matcher.find() )
            {
                return matcher.group( 1 );
            }
            Thread.sleep( 50 );
        }
        // The log becomes the failure message.
        throw new AssertionError( Files.readString( log.toPath() ) );
    }

    /**
     * Writes a plug-in zip.
     * @param file the zip
     * @param properties the plugin.properties
     * @param entries pairs of a name below plugin.properties.d/ and its text
     * @throws Exception if writing fails
     */
    public static void zip( File file, String properties, String... entries ) throws Exception
    {
        try( ZipOutputStream out = new ZipOutputStream( new FileOutputStream( file ) ) )
        {
            out.putNextEntry( new ZipEntry( "plugin.properties" ) );
            out.write( properties.getBytes( StandardCharsets.UTF_8 ) );
            // Entries come in pairs of name and text; an odd count fails on entries[i + 1].
            for( int i = 0; i < entries.length; i += 2 )
            {
                out.putNextEntry( new ZipEntry( "plugin.properties.d/" + entries[i] ) );
                out.write( entries[i + 1].getBytes( StandardCharsets.UTF_8 ) );
            }
        }
    }
}
