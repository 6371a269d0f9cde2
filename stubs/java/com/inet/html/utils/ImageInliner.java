// Stand-in for the host platform: replaces the image sources of a document with data URLs.
package com.inet.html.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * Relative sources are resolved against the base of the document. Sources that a browser loads itself (http, https,
 * data) are kept, as are images that cannot be read.
 */
public class ImageInliner
{
    /**
     * Embeds the images of the document.
     * @param doc the document
     */
    public void inlineImages( HTMLDocument doc )
    {
        List<Element> images = new ArrayList<>();
        collectImages( doc.getDefaultRootElement(), images );
        for( Element image : images )
        {
            Object src = image.getAttributes().getAttribute( HTML.Attribute.SRC );
            if( src == null )
            {
                continue;
            }
            String source = src.toString().trim();
            String lower = source.toLowerCase( Locale.ROOT );
            if( lower.startsWith( "data:" ) || lower.startsWith( "http:" ) || lower.startsWith( "https:" ) || lower.startsWith( "//" ) )
            {
                continue;
            }
            try
            {
                URL url = doc.getBase() != null ? new URL( doc.getBase(), source ) : new URL( source );
                SimpleAttributeSet attrs = new SimpleAttributeSet();
                attrs.addAttribute( HTML.Attribute.SRC, toDataUrl( url ) );
                doc.setCharacterAttributes( image.getStartOffset(), image.getEndOffset() - image.getStartOffset(), attrs, false );
            }
            catch( IOException e )
            {
                Logger.error( e );
            }
        }
    }

    private static void collectImages( Element element, List<Element> images )
    {
        if( element.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.IMG )
        {
            images.add( element );
        }
        for( int i = 0; i < element.getElementCount(); i++ )
        {
            collectImages( element.getElement( i ), images );
        }
    }

    private static String toDataUrl( URL url ) throws IOException
    {
        URLConnection connection = url.openConnection();
        byte[] data;
        try( InputStream in = connection.getInputStream() )
        {
            data = in.readAllBytes();
        }
        String type = URLConnection.guessContentTypeFromName( url.getPath() );
        if( type == null && url.getPath().toLowerCase( Locale.ROOT ).endsWith( ".svg" ) )
        {
            type = "image/svg+xml";
        }
        if( type == null )
        {
            type = connection.getContentType();
        }
        if( type == null || !type.startsWith( "image/" ) )
        {
            type = "application/octet-stream";
        }
        return "data:" + type + ";base64," + Base64.getEncoder().encodeToString( data );
    }
}
