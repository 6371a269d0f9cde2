// Stand-in for the host platform: files the host serves as one, made of several resources and message bundles.
package com.inet.file;

import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;

public class FileCombiner
{
    /**
     * The parts of one combined file, in the order they were added.
     */
    public static class CombinedFile
    {
        private final String contentType;

        /** each part is a URL (null for a missing resource) or I18nMessages */
        private final List<Object> parts = new ArrayList<>();

        /**
         * @param contentType the content type, e.g. "text/css"
         * @param urls the first parts
         */
        public CombinedFile( String contentType, URL... urls )
        {
            this.contentType = contentType;
            parts.addAll( Arrays.asList( urls ) );
        }

        /**
         * Appends a resource; a missing resource is skipped.
         * @param clazz the class that loads the resource
         * @param resourcePath the resource path, e.g. "/com/x/file.js"
         */
        public void add( Class<?> clazz, String resourcePath )
        {
            synchronized( parts )
            {
                parts.add( clazz.getResource( resourcePath ) );
            }
        }

        /**
         * Appends the messages as JavaScript object "msgs" (only for JavaScript; other content types ignore them).
         * The texts are in the locale of the request that reads the content.
         * @param messages the messages
         */
        public void addMessages( I18nMessages messages )
        {
            synchronized( parts )
            {
                parts.add( messages );
            }
        }

        /**
         * Host side.
         * @return the content type
         */
        public String getContentType()
        {
            return contentType;
        }

        /**
         * Host side: the parts one after another, each followed by a line break.
         * @return the bytes
         * @throws IOException if a resource can't be read
         */
        public byte[] getContent() throws IOException
        {
            List<Object> copy;
            synchronized( parts )
            {
                copy = new ArrayList<>( parts );
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for( Object part : copy )
            {
                if( part instanceof URL )
                {
                    try( InputStream in = ((URL)part).openStream() )
                    {
                        in.transferTo( out );
                    }
                    out.write( '\n' );
                }
                else if( part instanceof I18nMessages && contentType.toLowerCase( Locale.ROOT ).contains( "javascript" ) )
                {
                    writeMessages( (I18nMessages)part, out );
                }
            }
            return out.toByteArray();
        }

        /**
         * Writes: var msgs = Object.assign( msgs || {}, {"key":"text",...} );
         */
        private static void writeMessages( I18nMessages messages, ByteArrayOutputStream out )
        {
            TreeMap<String, String> texts = new TreeMap<>();
            try
            {
                ResourceBundle bundle = messages.getBundle( ClientLocale.getThreadLocale() );
                for( String key : bundle.keySet() )
                {
                    texts.put( key, bundle.getString( key ) );
                }
            }
            catch( MissingResourceException e )
            {
                // no bundle: an empty object
            }
            out.writeBytes( "var msgs = Object.assign( typeof msgs === \"object\" && msgs ? msgs : {}, ".getBytes( StandardCharsets.UTF_8 ) );
            new Json().toJson( texts, out );
            out.writeBytes( " );\n".getBytes( StandardCharsets.UTF_8 ) );
        }
    }
}
