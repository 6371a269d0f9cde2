// Stand-in for the host platform: a servlet a plug-in registers; the host mounts it below its path spec and forwards the requests.
package com.inet.http;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public interface PluginServlet
{
    /**
     * @return the path the host mounts this servlet at, e.g. "/store"; the servlet also gets every request below it
     */
    String getPathSpec();

    /**
     * Handles one request for the path spec or below.
     * @param req the request
     * @param resp the response
     * @throws IOException if writing fails
     * @throws ServletException if the request can't be handled
     */
    void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException, ServletException;
}
