// Stand-in for the host platform: base of a web UI module whose page is an AngularApplicationServlet.
package com.inet.remote.gui;

public abstract class AngularModule implements IModule
{
}
