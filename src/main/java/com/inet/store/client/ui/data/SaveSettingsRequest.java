package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;

/**
 * Request to update the settings configuration.
 */
@JsonData
public class SaveSettingsRequest
{

    /**
     * The unit of the interval is set by whoever consumes the request.
     */
    private int updateInterval;

    private boolean betaVersions;

    /**
     * @return updateInterval
     */
    public int getUpdateInterval()
    {
        return updateInterval;
    }

    /**
     * @return betaVersions
     */
    public boolean includeBetaVersions()
    {
        // The getter name differs from the field, which matters when it is matched by name.
        return betaVersions;
    }
}
