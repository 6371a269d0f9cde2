// Stand-in for the host platform: writes the page of a web UI module and static files (icons, images) to a response.
package com.inet.remote.gui.angular;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.jsoup.nodes.Entities;

public class AngularContentService
{
    /**
     * Writes the HTML page of a module: title, description, the host's style sheet /js/defaulttheme.css, AngularJS
     * (served by the host at /webjars/), the host's angular app module "remotegui", one script tag per js path (served by
     * the host at /js/&lt;jsPath&gt;) and the template as body, bootstrapped with ng-app="remotegui". The module scripts
     * add their controllers and directives to angular.module( "remotegui" ).
     * @param req the request
     * @param resp the response
     * @param headContent extra HTML for the head, may be null
     * @param md the page data
     * @throws IOException if reading the template or writing fails
     */
    public static void serveTemplate( HttpServletRequest req, HttpServletResponse resp, String headContent, ModuleMetaData md ) throws IOException
    {
        String body = "";
        if( md.getTemplate() != null )
        {
            try( InputStream in = md.getTemplate().openStream() )
            {
                body = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
            }
        }
        resp.setContentType( "text/html; charset=utf-8" );
        resp.setHeader( "Cache-Control", "no-cache" );
        PrintWriter out = resp.getWriter();
        out.append( "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n" );
        out.append( "<title>" ).append( Entities.escape( md.getName() != null ? md.getName() : "" ) ).append( "</title>\n" );
        if( md.getDescription() != null )
        {
            out.append( "<meta name=\"description\" content=\"" ).append( Entities.escape( md.getDescription() ) ).append( "\">\n" );
        }
        out.append( "<link rel=\"stylesheet\" href=\"" ).append( Entities.escape( req.getContextPath() + "/js/defaulttheme.css" ) ).append( "\">\n" );
        out.append( "<script src=\"" ).append( Entities.escape( req.getContextPath() + "/webjars/angular/1.8.3/angular.min.js" ) ).append( "\"></script>\n" );
        out.append( "<script>angular.module( \"remotegui\", [] );</script>\n" );
        for( String jsPath : md.getJsPaths() )
        {
            out.append( "<script src=\"" ).append( Entities.escape( req.getContextPath() + "/js/" + jsPath ) ).append( "\"></script>\n" );
        }
        if( headContent != null )
        {
            out.append( headContent ).append( '\n' );
        }
        out.append( "</head>\n<body ng-app=\"remotegui\">\n" ).append( body ).append( "\n</body>\n</html>\n" );
        out.flush();
    }

    /**
     * Writes an icon; the content type is read from the bytes (PNG, GIF, JPEG or SVG).
     * @param req the request
     * @param resp the response
     * @param icon the image bytes
     * @throws IOException if writing fails
     */
    public static void serveIcon( HttpServletRequest req, HttpServletResponse resp, byte[] icon ) throws IOException
    {
        String contentType = URLConnection.guessContentTypeFromStream( new ByteArrayInputStream( icon ) );
        if( contentType == null || contentType.endsWith( "xml" ) )
        {
            String start = new String( icon, 0, Math.min( icon.length, 256 ), StandardCharsets.UTF_8 ).trim();
            contentType = start.startsWith( "<" ) ? "image/svg+xml" : "application/octet-stream";
        }
        serveStaticContent( req, resp, new ByteArrayInputStream( icon ), System.currentTimeMillis(), contentType, true );
    }

    /**
     * Writes a resource; answers 404 if the URL is null or can't be read.
     * @param req the request
     * @param resp the response
     * @param url the resource
     * @param contentType the content type, empty to guess it from the file name
     * @param cache true if the client may cache the answer
     * @throws IOException if writing fails
     */
    public static void serveStaticContent( HttpServletRequest req, HttpServletResponse resp, URL url, String contentType, boolean cache ) throws IOException
    {
        if( url == null )
        {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        if( contentType == null || contentType.isEmpty() )
        {
            contentType = URLConnection.guessContentTypeFromName( url.getPath() );
            if( contentType == null )
            {
                contentType = "application/octet-stream";
            }
        }
        InputStream in;
        long lastModified;
        try
        {
            URLConnection connection = url.openConnection();
            lastModified = connection.getLastModified();
            in = connection.getInputStream();
        }
        catch( IOException e )
        {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        serveStaticContent( req, resp, in, lastModified, contentType, cache );
    }

    /**
     * Writes the bytes of a stream and closes it.
     * @param req the request
     * @param resp the response
     * @param in the content
     * @param lastModified the modification time in ms, 0 if unknown
     * @param contentType the content type
     * @param cache true if the client may cache the answer
     * @throws IOException if reading or writing fails
     */
    public static void serveStaticContent( HttpServletRequest req, HttpServletResponse resp, InputStream in, long lastModified, String contentType,
                                           boolean cache ) throws IOException
    {
        try( InputStream input = in )
        {
            resp.setContentType( contentType );
            resp.setHeader( "Cache-Control", cache ? "max-age=3600" : "no-cache" );
            if( lastModified > 0 )
            {
                resp.setDateHeader( "Last-Modified", lastModified );
            }
            OutputStream out = resp.getOutputStream();
            input.transferTo( out );
            out.flush();
        }
    }
}
