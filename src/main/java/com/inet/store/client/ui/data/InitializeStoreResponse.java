package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.List;

/**
 * Response for initializing the store.
 */
@JsonData
public class InitializeStoreResponse
{

    private boolean publicStore;

    private List<LocalizedKey> categories;

    private List<TeaserDetails> teasers;

    private boolean betaVersions;

    /**
     * No unit is defined here. The value is passed through as supplied.
     */
    private int updateInterval;

    private boolean canRestart;

    /**
     * Product and version choices offered to the client.
     */
    private List<ProductWithVersions> availableVersions;

    private boolean updateError;

    /**
     * The two installed fields describe the server's own product, separate from the selection in
     * the request.
     */
    private String installedProduct;

    private String installedVersion;

    /**
     * Creates a new instance of this data object.
     *
     * @param publicStore true if public store
     * @param categories categories to show
     * @param teasers teasers to show
     * @param betaVersions true if beta versions should be included
     * @param updateInterval the interval for updates
     * @param availableVersions all available versions
     * @param updateError true if there was an error
     * @param canRestart if true, the server can be restarted
     * @param installedProduct the product that is installed on the server
     * @param installedVersion the version of the installed product on the server
     */
    public InitializeStoreResponse( boolean publicStore, List<LocalizedKey> categories, List<TeaserDetails> teasers,
                                    boolean betaVersions, int updateInterval,
                                    List<ProductWithVersions> availableVersions, boolean updateError, boolean canRestart,
                                    String installedProduct, String installedVersion )
    {
        this.publicStore = publicStore;
        this.categories = categories;
        this.teasers = teasers;
        this.betaVersions = betaVersions;
        this.updateInterval = updateInterval;
        this.availableVersions = availableVersions;
        this.updateError = updateError;
        this.canRestart = canRestart;
        this.installedProduct = installedProduct;
        this.installedVersion = installedVersion;
    }
}
