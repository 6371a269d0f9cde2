// Stand-in for the host platform: the newest product version offered on the product website, with its downloads.
package com.inet.plugin.website.data;

import java.util.Date;
import java.util.List;

public class WebsiteDownloadResponseData
{
    private String version;

    private Date lastUpdateDate;

    private List<DownloadLink> downloadLinks;

    public WebsiteDownloadResponseData( String version, Date lastUpdateDate, List<DownloadLink> downloadLinks )
    {
        this.version = version;
        this.lastUpdateDate = lastUpdateDate;
        this.downloadLinks = downloadLinks;
    }

    public String getVersion()
    {
        return version;
    }

    public Date getLastUpdateDate()
    {
        return lastUpdateDate;
    }

    public List<DownloadLink> getDownloadLinks()
    {
        return downloadLinks;
    }
}
