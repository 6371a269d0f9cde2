package com.inet.store.client.setup;

import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A PluginActivationInformation for plugins which should be removed independent of the installed values.
 */
public class LegacyPluginActivationInfo implements PluginActivationInformation {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getPluginsToActivate(Map<String, Boolean> allPlugins) {
        // Nothing is ever activated by this class; it only removes.
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getPluginsToRemove(Map<String, Boolean> allPlugins) {
        // These ids are returned no matter what the map holds, so every caller treats them as
        // removal candidates on each run.
        return Arrays.asList(new String[]{"jsonrepository", "updatecheck"});
    }

}
