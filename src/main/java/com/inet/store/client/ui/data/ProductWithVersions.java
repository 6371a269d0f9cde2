package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.List;

/**
 * Information about an product with different versions
 * of the catalog.
 */
@JsonData
public class ProductWithVersions
{

    /**
     * Immutable holder built once through the constructor; the versions list is stored as given,
     * not copied.
     */
    private String id;

    private String displayName;

    /**
     * Each entry pairs a version key with its display text.
     */
    private List<LocalizedKey> versions;

    /**
     * Create a product with versions.
     *
     * @param id the id of the product
     * @param displayName the display name of the app
     * @param versions the list of versions obtainable for this product
     */
    public ProductWithVersions( String id, String displayName, List<LocalizedKey> versions )
    {
        this.id = id;
        this.displayName = displayName;
        this.versions = versions;
    }

    /**
     * @return the id
     */
    public String getId()
    {
        return id;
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
