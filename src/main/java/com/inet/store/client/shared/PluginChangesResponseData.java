/*
 * Carries two string-to-string maps, one of changelogs and one of migrations, as a JSON data
 * object. Instances come only from the static factory, which stores the given maps unchanged, and
 * the getters hand back those same references.
 */
package com.inet.store.client.shared;

import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * Data format holding maps of changelogs and migrations.
 */
@JsonData
public class PluginChangesResponseData
{

    private Map<String, String> changelogs;

    private Map<String, String> migrations;

    private PluginChangesResponseData()
    {
    }

    /**
     * Null maps are stored as they are, so either getter may then return null.
     */
    public static PluginChangesResponseData with( Map<String, String> changelogs,
                                                  Map<String, String> migrations )
    {
        PluginChangesResponseData pluginChangesResponseData = new PluginChangesResponseData();
        pluginChangesResponseData.changelogs = changelogs;
        pluginChangesResponseData.migrations = migrations;
        return pluginChangesResponseData;
    }

    public Map<String, String> getChangelogs()
    {
        return changelogs;
    }

    public Map<String, String> getMigrations()
    {
        return migrations;
    }

}
