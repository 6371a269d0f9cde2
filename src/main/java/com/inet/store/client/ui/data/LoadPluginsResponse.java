package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;

import java.util.List;
import java.util.Map;

/**
 * Response to {@link LoadPluginsRequest}
 */
@JsonData
public class LoadPluginsResponse
{
    private int requestNumber;

    /**
     * Map from category to the plugins listed under it.
     */
    private Map<String, List<PluginDescription>> pluginsPerCategory;

    /**
     * Counts plugins with an update available.
     */
    private int updateCount;

    private int faultyCount;

    /**
     * True if a release update is available. The field name is spelled this way.
     */
    private boolean releaseUpdatevailable;

    private UpdateInformation updateInformation;

    /**
     * Creates a new instance of this data object.
     *
     * @param requestNumber the number of the request
     * @param pluginsPerCategory the plugins grouped by category
     * @param updateCount the number of updateable plugins
     * @param faultyCount the number of faulty plugins
     * @param releaseUpdatevailable true if a release update is available
     * @param updateInformation the update information
     */
    public LoadPluginsResponse( int requestNumber, Map<String, List<PluginDescription>> pluginsPerCategory,
                                int updateCount, int faultyCount, boolean releaseUpdatevailable,
                                UpdateInformation updateInformation )
    {
        this.requestNumber = requestNumber;
        this.pluginsPerCategory = pluginsPerCategory;
        this.updateCount = updateCount;
        this.faultyCount = faultyCount;
        this.releaseUpdatevailable = releaseUpdatevailable;
        this.updateInformation = updateInformation;
    }

}
