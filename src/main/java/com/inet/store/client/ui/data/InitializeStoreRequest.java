package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;

/**
 * Request to initialize the store.
 */
@JsonData
public class InitializeStoreRequest
{
    private String product;

    private String version;

    /**
     * When true, beta versions are included.
     */
    private boolean betaVersions;

    /**
     * @return the product
     */
    public String getProduct()
    {
        return product;
    }

    /**
     * @return the version
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * @return true if beta versions should be included
     */
    public boolean includeBetaVersions()
    {
        return betaVersions;
    }

}
