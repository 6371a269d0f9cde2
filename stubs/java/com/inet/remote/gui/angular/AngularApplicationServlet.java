// Stand-in for the host platform: the servlet of a web UI module; plain GETs go to handleGet, "?method=<name>" calls to its service methods.
package com.inet.remote.gui.angular;

import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AngularApplicationServlet implements PluginServlet
{
    private final String path;

    private final Map<String, ServiceMethod<?, ?>> serviceMethods = new ConcurrentHashMap<>();

    /**
     * @param path the path of the servlet, e.g. "/store"
     */
    public AngularApplicationServlet( String path )
    {
        this.path = path;
    }

    public String getPath()
    {
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPathSpec()
    {
        return path;
    }

    /**
     * Adds a method; a method with the same name is replaced.
     * @param method the method
     */
    public void addServiceMethod( ServiceMethod<?, ?> method )
    {
        serviceMethods.put( method.getMethodName(), method );
    }

    /**
     * Host side.
     * @return the service methods of this servlet
     */
    public Collection<ServiceMethod<?, ?>> getServiceMethods()
    {
        return Collections.unmodifiableCollection( serviceMethods.values() );
    }

    /**
     * Answers a GET without "method" parameter.
     * @param req the request
     * @param resp the response
     * @param path the path below the servlet path, without leading slash, "" for the servlet path itself
     * @param parameter the query parameters (first value of each)
     * @throws IOException if writing fails
     */
    public abstract void handleGet( HttpServletRequest req, HttpServletResponse resp, String path, HashMap<String, String> parameter ) throws IOException;

    /**
     * Runs the request with its locale (Accept-Language, else English) and the request set for the thread.
     * {@inheritDoc}
     */
    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException, ServletException
    {
        ClientLocale.setThreadLocale( req.getHeader( "Accept-Language" ) != null ? req.getLocale() : Locale.ENGLISH );
        SessionStore.setHttpServletRequest( req );
        try
        {
            String methodName = req.getParameter( "method" );
            if( methodName == null )
            {
                if( !"GET".equals( req.getMethod() ) )
                {
                    resp.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
                    return;
                }
                HashMap<String, String> parameter = new HashMap<>();
                req.getParameterMap().forEach( ( key, values ) -> parameter.put( key, values.length > 0 ? values[0] : null ) );
                handleGet( req, resp, subPath( req ), parameter );
                return;
            }
            ServiceMethod<?, ?> method = serviceMethods.get( methodName );
            if( method == null )
            {
                sendText( resp, HttpServletResponse.SC_NOT_FOUND, "Unknown method: " + methodName );
                return;
            }
            boolean json = method.getMethodType() != 2;
            if( json && !"POST".equals( req.getMethod() ) )
            {
                resp.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
                return;
            }
            try
            {
                Object data = json ? readRequest( req, requestType( method.getClass() ) ) : null;
                Object result = method.invoke( req, resp, data );
                if( json )
                {
                    resp.setContentType( "application/json; charset=utf-8" );
                    resp.setHeader( "Cache-Control", "no-cache" );
                    OutputStream out = resp.getOutputStream();
                    if( result == null )
                    {
                        out.write( "null".getBytes( StandardCharsets.UTF_8 ) );
                    }
                    else
                    {
                        new Json().toJson( result, out );
                    }
                    out.flush();
                }
            }
            catch( AccessDeniedException e )
            {
                sendText( resp, HttpServletResponse.SC_FORBIDDEN, e.getMessage() );
            }
            catch( ClientMessageException e )
            {
                sendText( resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage() );
            }
        }
        finally
        {
            SessionStore.setHttpServletRequest( null );
            ClientLocale.setThreadLocale( null );
        }
    }

    /**
     * The path below the servlet path, without leading slash.
     */
    private String subPath( HttpServletRequest req )
    {
        String full = req.getServletPath() + ( req.getPathInfo() != null ? req.getPathInfo() : "" );
        if( full.startsWith( path ) )
        {
            full = full.substring( path.length() );
        }
        while( full.startsWith( "/" ) )
        {
            full = full.substring( 1 );
        }
        return full;
    }

    /**
     * Reads the JSON request object: the body, or for a multipart request the form field "data". Void or no
     * content gives null.
     */
    private static Object readRequest( HttpServletRequest req, Type type ) throws IOException, ServletException
    {
        if( type == Void.class )
        {
            return null;
        }
        byte[] content;
        String contentType = req.getContentType();
        if( contentType != null && contentType.toLowerCase( Locale.ROOT ).startsWith( "multipart/" ) )
        {
            String data = req.getParameter( "data" );
            content = data == null ? new byte[0] : data.getBytes( StandardCharsets.UTF_8 );
        }
        else
        {
            try( InputStream in = req.getInputStream() )
            {
                content = in.readAllBytes();
            }
        }
        if( new String( content, StandardCharsets.UTF_8 ).isBlank() )
        {
            return null;
        }
        InputStream in = new ByteArrayInputStream( content );
        if( type instanceof ParameterizedType )
        {
            ParameterizedType pt = (ParameterizedType)type;
            return new Json().fromJson( in, (Class<?>)pt.getRawType(), pt.getActualTypeArguments() );
        }
        return new Json().fromJson( in, type instanceof Class ? (Class<?>)type : Object.class );
    }

    /**
     * The REQ of ServiceMethod&lt;REQ, RESP&gt; as declared by the method class or one of its super classes.
     */
    private static Type requestType( Class<?> clazz )
    {
        for( Class<?> c = clazz; c != null && c != ServiceMethod.class; c = c.getSuperclass() )
        {
            Type superType = c.getGenericSuperclass();
            if( superType instanceof ParameterizedType && ((ParameterizedType)superType).getRawType() == ServiceMethod.class )
            {
                return ((ParameterizedType)superType).getActualTypeArguments()[0];
            }
        }
        return Object.class;
    }

    private static void sendText( HttpServletResponse resp, int status, String message ) throws IOException
    {
        if( resp.isCommitted() )
        {
            return;
        }
        resp.reset();
        resp.setStatus( status );
        resp.setContentType( "text/plain; charset=utf-8" );
        resp.getWriter().write( message != null ? message : "" );
        resp.getWriter().flush();
    }
}
