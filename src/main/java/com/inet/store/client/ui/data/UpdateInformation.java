package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;
import com.inet.plugin.website.data.DownloadLink;

import java.util.List;

/**
 * Information about available updates of a product.
 */
@JsonData
public class UpdateInformation
{

    private String product;

    private String installedVersion;

    /**
     * Timestamps of the last query attempt and of the last successful query; they differ when the
     * latest query failed, and serverError then holds its message.
     */
    private long lastStoreQueryTime;

    private long lastSuccessfulStoreQueryTime;

    private String serverError;

    private String availableUpdateVersion;

    private String availableUpdateReleaseDate;

    private List<DownloadLink> downloadLinks;

    private boolean isBeta;

    /**
     * Create the information with all values.
     *
     * @param product the product id
     * @param installedVersion the installed version
     * @param lastStoreQueryTime the last time the Store was queried
     * @param lastSuccessfulStoreQueryTime the last time a query was successfully
     * @param serverError the error message of the last query or null
     */
    public UpdateInformation( String product, String installedVersion, long lastStoreQueryTime, long lastSuccessfulStoreQueryTime, String serverError )
    {
        this.product = product;
        this.installedVersion = installedVersion;
        this.lastStoreQueryTime = lastStoreQueryTime;
        this.lastSuccessfulStoreQueryTime = lastSuccessfulStoreQueryTime;
        this.serverError = serverError;
    }

    /**
     * @param availableUpdateVersion the availableUpdateVersion to set
     */
    public void setAvailableUpdateVersion( String availableUpdateVersion )
    {
        this.availableUpdateVersion = availableUpdateVersion;
    }

    /**
     * @param availableUpdateReleaseDate the availableUpdateReleaseDate to set
     */
    public void setAvailableUpdateReleaseDate( String availableUpdateReleaseDate )
    {
        this.availableUpdateReleaseDate = availableUpdateReleaseDate;
    }

    /**
     * @param downloadLinks the downloadLinks.
     */
    public void setDownloadLinks( List<DownloadLink> downloadLinks )
    {
        this.downloadLinks = downloadLinks;
        // The beta flag is derived from the links: any URL containing a /beta/ path segment marks
        // the update as beta. A null list throws here, and an empty list clears the flag.
        setBeta( downloadLinks.stream().anyMatch( l -> l.getLink().contains( "/beta/" ) ) );
    }

    /**
     * @param isBeta the isBeta to set
     */
    public void setBeta( boolean isBeta )
    {
        // A later setDownloadLinks call overwrites a value set here.
        this.isBeta = isBeta;
    }

}
