// Stand-in for the host platform: one download of a product version (label and link URL).
package com.inet.plugin.website.data;

public class DownloadLink
{
    private String label;

    private String link;

    public DownloadLink( String label, String link )
    {
        this.label = label;
        this.link = link;
    }

    /**
     * @return the URL of the download
     */
    public String getLink()
    {
        return link;
    }
}
