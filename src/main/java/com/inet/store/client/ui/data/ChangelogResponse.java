package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;

/**
 * Class holding a changelog
 */
@JsonData
public class ChangelogResponse
{
    private String changelog;

    /**
     * Creates a new instance of this data object.
     *
     * @param changelog String containing the changelog
     */
    public ChangelogResponse( String changelog )
    {
        this.changelog = changelog;
    }

}
