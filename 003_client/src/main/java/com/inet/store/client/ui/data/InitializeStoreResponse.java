package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.List;

/**
 * The response for an initialize of the store ui.
 */
@JsonData
public class InitializeStoreResponse
{

  /**
   * Tells the UI whether the store runs in public mode, where no local installation state applies.
   */
  private boolean publicStore;

  private List<LocalizedKey> categories;

  private String teaserPluginId;

  private boolean hasTeaserImage;

  /**
   * Card data for the plugin named by teaserPluginId. It is built like any other card.
   */
  private PluginDescription teaserPlugDetails;

  /**
   * True if updates come from the beta channel. This affects which plugin versions the UI shows.
   */
  private boolean betaVersions;

  /**
   * The update interval passed through unchanged for the UI to show or edit.
   */
  private int updateInterval;

  private boolean canRestart;

  /**
   * Products and their versions that can be installed, each wrapped with its display name.
   */
  private List<ProductWithVersions> availableVersions;

  /**
   * Set when the last update check failed, so the UI can warn instead of showing stale data as
   * current.
   */
  private boolean updateError;

  /**
   * The installed product and version that the UI uses to preselect its product and version
   * choice.
   */
  private String installedProduct;

  private String installedVersion;

  /**
   * @param publicStore true if the store is running in public mode.
   * @param categories the plugin categories
   * @param teaserPluginId the id of the teaser plugin
   * @param hasTeaserImage true if the teaser has an image
   * @param teaserPlugDetails the teaser plugin details
   * @param betaVersions true if beta versions should be used for update maven ist
   * @param updateInterval the update interval
   * @param availableVersions the installable products
   * @param updateError true if there is a update error
   * @param canRestart true if the server can restart
   * @param installedProduct the installed product
   * @param installedVersion the installed version
   */
  public InitializeStoreResponse( boolean publicStore, List<LocalizedKey> categories, String teaserPluginId,
                                  boolean hasTeaserImage, PluginDescription teaserPlugDetails, boolean betaVersions,
                                  int updateInterval, List<ProductWithVersions> availableVersions, boolean updateError,
                                  boolean canRestart, String installedProduct, String installedVersion )
  {
    this.publicStore = publicStore;
    this.categories = categories;
    this.teaserPluginId = teaserPluginId;
    this.hasTeaserImage = hasTeaserImage;
    this.teaserPlugDetails = teaserPlugDetails;
    this.betaVersions = betaVersions;
    this.updateInterval = updateInterval;
    this.availableVersions = availableVersions;
    this.updateError = updateError;
    this.canRestart = canRestart;
    this.installedProduct = installedProduct;
    this.installedVersion = installedVersion;
  }

}
