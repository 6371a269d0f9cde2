package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.List;

/**
 * Data class that describe a product with it current version and all valid update version.
 */
@JsonData
public class ProductWithVersions
{

  /**
   * A product shown in the version selection, with its id for requests and its name for display.
   */
  private String id;

  private String displayName;

  /**
   * Each entry pairs a version to install with the label shown for it.
   */
  private List<LocalizedKey> versions;

  /**
   * @param id the id of the product
   * @param displayName the display name of the product
   * @param versions the display version and the versions to install
   */
  public ProductWithVersions( String id, String displayName, List<LocalizedKey> versions )
  {
    this.id = id;
    this.displayName = displayName;
    this.versions = versions;
  }

  /**
   * @return the displayName
   */
  public String getDisplayName()
  {
    return displayName;
  }

  /**
   * @return the versions
   */
  public List<LocalizedKey> getVersions()
  {
    return versions;
  }
}
