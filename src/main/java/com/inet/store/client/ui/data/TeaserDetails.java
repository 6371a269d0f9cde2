package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;

/**
 * Data about the plugin promoted as teaser, with a flag telling the UI whether an image can be
 * requested.
 */
@JsonData
public class TeaserDetails
{

    private String teaserPluginId;

    private boolean hasTeaserImage;

    private PluginDescription teaserPlugDetails;

    /**
     * Creates a new teaserDetails
     *
     * @param teaserPluginId The id of teaser plugin.
     * @param hasTeaserScreenshot A boolean which indicate, if a Teaser Screenshot is available or not.
     * @param teaserPlugDetails The description of the teaser plugin.
     */
    public TeaserDetails( String teaserPluginId, boolean hasTeaserScreenshot, PluginDescription teaserPlugDetails )
    {
        this.teaserPluginId = teaserPluginId;
        this.hasTeaserImage = hasTeaserScreenshot;
        this.teaserPlugDetails = teaserPlugDetails;
    }
}
