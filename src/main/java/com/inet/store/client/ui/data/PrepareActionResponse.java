package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;

import java.util.List;
import java.util.Map;

/**
 * Data response for prepared action information
 */
@JsonData
public class PrepareActionResponse
{
    private String confirmationMessage;

    /**
     * Keyed by action, each entry lists further plugins that the confirmed action would also
     * affect, for example dependencies.
     */
    private Map<String, List<PluginDescription>> additionalPluginActions;

    /**
     * Creates a new PrepareActionResponse.
     * @param confirmationMessage the prepared confirmation message
     * @param additionalPluginActions additional plugin actions, for example for dependencies
     */
    public PrepareActionResponse( String confirmationMessage, Map<String, List<PluginDescription>> additionalPluginActions )
    {
        this.confirmationMessage = confirmationMessage;
        this.additionalPluginActions = additionalPluginActions;
    }

}
