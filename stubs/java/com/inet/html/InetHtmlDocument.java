// Stand-in for the host platform: an HTML document model, built on the JDK's javax.swing.text.html.HTMLDocument.
package com.inet.html;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;

import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document.OutputSettings;
import org.jsoup.nodes.Entities;

/**
 * Document properties the parser honours: {@link #PROPERTY_CONFIGURATION}, "IgnoreCharsetDirective" (Boolean) and
 * "stream" ({@link #StreamDescriptionProperty}, a URL used as the base for relative links and images).
 */
public class InetHtmlDocument extends HTMLDocument
{
    /** The document property holding the {@link InetHtmlConfiguration}. */
    public static final String PROPERTY_CONFIGURATION = "InetHtmlConfiguration";

    /**
     * Sets a property of the document.
     * @param key the key
     * @param value the value
     */
    public void setDocumentProperty( Object key, Object value )
    {
        putProperty( key, value );
    }

    /**
     * Reads HTML into the document.
     * @param in the HTML
     * @param pos the offset to insert at
     * @throws IOException if reading fails
     * @throws BadLocationException if pos is not in the document
     */
    public void parse( Reader in, int pos ) throws IOException, BadLocationException
    {
        Object stream = getProperty( StreamDescriptionProperty );
        if( stream instanceof URL && getBase() == null )
        {
            setBase( (URL)stream );
        }
        Object config = getProperty( PROPERTY_CONFIGURATION );
        if( config instanceof InetHtmlConfiguration && ((InetHtmlConfiguration)config).isBrowserCompatible() )
        {
            StringBuilder html = new StringBuilder();
            char[] buffer = new char[8192];
            for( int count; (count = in.read( buffer )) > 0; )
            {
                html.append( buffer, 0, count );
            }
            org.jsoup.nodes.Document normalized = Jsoup.parse( html.toString() );
            // numeric character references only: the JDK parser knows the entities of HTML 3.2 only
            normalized.outputSettings( new OutputSettings().prettyPrint( false ).escapeMode( Entities.EscapeMode.xhtml ) );
            in = new StringReader( normalized.outerHtml() );
        }
        new HTMLEditorKit().read( in, this, pos );
    }
}
