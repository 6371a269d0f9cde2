package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;
import com.inet.plugin.website.data.DownloadLink;

import java.util.List;

/**
 * Data of the installed product.
 */
@JsonData
public class UpdateInformation
{
  /**
   * Update state of the installed product for the UI. The optional update fields stay null until
   * the setters fill them.
   */
  private String product;

  private String installedVersion;

  /**
   * Both query times are kept, so the UI can tell a recent failed query from a successful one.
   */
  private long lastStoreQueryTime;

  private long lastSuccessfulStoreQueryTime;

  /**
   * The error from the last store query, if any.
   */
  private String serverError;

  /**
   * These stay null when no update is available. Callers set them only after an update is found.
   */
  private String availableUpdateVersion;

  private String availableUpdateReleaseDate;

  private List<DownloadLink> downloadLinks;

  /**
   * @param product the installed product
   * @param installedVersion the installed version
   * @param lastStoreQueryTime the time of the last store query
   * @param lastSuccessfulStoreQueryTime the time of the last successful store query
   * @param serverError the server error
   */
  public UpdateInformation( String product, String installedVersion, long lastStoreQueryTime,
                            long lastSuccessfulStoreQueryTime, String serverError )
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
   * @param downloadLinks the downloadLinks to set
   */
  public void setDownloadLinks( List<DownloadLink> downloadLinks )
  {
    this.downloadLinks = downloadLinks;
  }
}
