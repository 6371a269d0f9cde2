// Stand-in for the host platform: the request the current thread handles, set by the servlet dispatch.
package com.inet.http.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

public class SessionStore
{
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    /**
     * @return the request of the current thread or null
     */
    public static HttpServletRequest getHttpServletRequest()
    {
        return REQUEST.get();
    }

    /**
     * @return the existing session of the current request or null
     */
    public static HttpSession getHttpSession()
    {
        HttpServletRequest request = REQUEST.get();
        return request != null ? request.getSession( false ) : null;
    }

    /**
     * Host side: sets the request of the current thread.
     * @param request the request, null to remove it
     */
    public static void setHttpServletRequest( HttpServletRequest request )
    {
        if( request == null )
        {
            REQUEST.remove();
        }
        else
        {
            REQUEST.set( request );
        }
    }
}
