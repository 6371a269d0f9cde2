// Stand-in for the host platform: one named method of an AngularApplicationServlet; REQ is the type the JSON request body is read into.
package com.inet.remote.gui.angular;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public abstract class ServiceMethod<REQ, RESP>
{
    /**
     * @return the name in the "method" query parameter
     */
    public abstract String getMethodName();

    /**
     * @return 1: POST with a JSON body, the result is answered as JSON; 2: GET, the method writes the response itself
     */
    public short getMethodType()
    {
        return 1;
    }

    /**
     * Runs the method.
     * @param request the request
     * @param response the response
     * @param data the request object (a REQ), null for Void or an empty body
     * @return the result for type 1, ignored for type 2
     * @throws IOException if reading or writing fails
     */
    public abstract Object invoke( HttpServletRequest request, HttpServletResponse response, Object data ) throws IOException;
}
