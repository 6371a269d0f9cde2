// Stand-in for the host platform: the servlet context of the host web server and a 404 answer.
package com.inet.shared.servlet;

import java.io.IOException;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import javax.annotation.Nullable;

public class ServletUtils
{
    private static volatile ServletContext servletContext;

    /**
     * Host side: set by the web server once its servlet context exists.
     * @param context the context, or null when the server stops
     */
    public static void setServletContext( @Nullable ServletContext context )
    {
        servletContext = context;
    }

    /**
     * @return the servlet context of the host web server, or null if no web server runs
     */
    public static @Nullable ServletContext getServletContext()
    {
        return servletContext;
    }

    /**
     * Answers the request with "404 not found".
     * @param request the request
     * @param response the response
     * @throws IOException if sending fails
     */
    public static void sendFileNotExist( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        response.sendError( HttpServletResponse.SC_NOT_FOUND );
    }
}
