package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;

/**
 * Request to load suggestions for the search bar.
 */
@JsonData
public class LoadSuggestionsRequest
{

    private String searchTerm;

    /**
     * When true, beta versions are included in the suggestions.
     */
    private boolean betaVersions;

    /**
     * @return the searchTerm
     */
    public String getSearchTerm()
    {
        return searchTerm;
    }

    /**
     * @return true if beta version should be included
     */
    public boolean isBetaVersions()
    {
        return betaVersions;
    }

}
