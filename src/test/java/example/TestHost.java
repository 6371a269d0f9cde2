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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * One host for the tests of a class (each test class runs in a JVM of its own), started as the README's start command starts it, with its data in a temp folder
 * (unless the class set host.datadir) and free ports; the store folder is store.folder (default stubs/store).
 */
public class TestHost
{
    private static StartHost host;

    /**
     * @return the started host
     * @throws Exception if it does not start
     */
    public static synchronized StartHost get() throws Exception
    {
        if( host == null )
        {
            if( System.getProperty( "host.datadir" ) == null )
            {
                System.setProperty( "host.datadir", Files.createTempDirectory( "hostdata" ).toString() );
            }
            System.setProperty( "store.port", "0" );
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
        HttpURLConnection connection = (HttpURLConnection)new URL( get().getUrl() + path ).openConnection();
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
        try( InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream() )
        {
            return code + " " + ( in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        }
        catch( IOException e )
        {
            return code + " ";
        }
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
            for( int i = 0; i < entries.length; i += 2 )
            {
                out.putNextEntry( new ZipEntry( "plugin.properties.d/" + entries[i] ) );
                out.write( entries[i + 1].getBytes( StandardCharsets.UTF_8 ) );
            }
        }
    }
}
