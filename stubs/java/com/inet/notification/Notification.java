// Stand-in for the host platform: one notification shown to the user.
package com.inet.notification;

public class Notification
{
    private final String title;

    private final String message;

    private boolean critical;

    private String targetUrl;

    private boolean permanent;

    public Notification( String title, String message )
    {
        this.title = title;
        this.message = message;
    }

    public String getTitle()
    {
        return title;
    }

    public String getMessage()
    {
        return message;
    }

    public boolean isCritical()
    {
        return critical;
    }

    public void setCritical( boolean critical )
    {
        this.critical = critical;
    }

    /**
     * @return the link relative to the web UI root, e.g. "store/installed"; may be null
     */
    public String getTargetUrl()
    {
        return targetUrl;
    }

    public void setTargetUrl( String targetUrl )
    {
        this.targetUrl = targetUrl;
    }

    /**
     * @return true if the user can't dismiss it; it stays until its generator is unregistered
     */
    public boolean isPermanent()
    {
        return permanent;
    }

    public void setPermanent( boolean permanent )
    {
        this.permanent = permanent;
    }
}
