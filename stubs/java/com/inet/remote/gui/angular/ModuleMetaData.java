// Stand-in for the host platform: what the page of a web UI module is made of (title, description, scripts, body template).
package com.inet.remote.gui.angular;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ModuleMetaData
{
    private final String path;

    private final URL template;

    private String name;

    private String description;

    private boolean pwaEnabled;

    private boolean showPwaPrompt;

    private final List<String> jsPaths = new ArrayList<>();

    /**
     * @param path the path of the module, e.g. "/store"
     * @param template the HTML body of the page, may be null
     */
    public ModuleMetaData( String path, URL template )
    {
        this.path = path;
        this.template = template;
    }

    public String getPath()
    {
        return path;
    }

    public URL getTemplate()
    {
        return template;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public boolean isPWAEnabled()
    {
        return pwaEnabled;
    }

    public void setPWAEnabled( boolean pwaEnabled )
    {
        this.pwaEnabled = pwaEnabled;
    }

    public boolean isShowPwaPrompt()
    {
        return showPwaPrompt;
    }

    public void setShowPwaPrompt( boolean showPwaPrompt )
    {
        this.showPwaPrompt = showPwaPrompt;
    }

    /**
     * @param jsPath the name of a script the host serves below /js/, e.g. "store.js"
     */
    public void addJsPath( String jsPath )
    {
        jsPaths.add( jsPath );
    }

    public List<String> getJsPaths()
    {
        return jsPaths;
    }
}
