package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.List;

/**
 * Response with the change history of a plugin.
 *
 */
@JsonData
public class PluginHistoryResponse
{
    private String name;

    private String changelog;

    /**
     * Link lists refer to further changes and migrations separately from the text bodies.
     */
    private List<LocalizedKey> changesLinkList;

    private List<LocalizedKey> migrationLinkList;

    private String migration;

    /**
     * Creates a new PluginHistoryResponse
     *
     * @param name The name of the plugin.
     * @param changes the changes of the plugin changes
     * @param changesLinkList list of linked changes in the plugin
     * @param migration the migration of the plugin changes
     * @param migrationLinkList list of linked migrations in the plugin
     */
    public PluginHistoryResponse( String name, String changes, List<LocalizedKey> changesLinkList, String migration, List<LocalizedKey> migrationLinkList )
    {
        this.name = name;
        this.changelog = changes;
        this.changesLinkList = changesLinkList;
        this.migration = migration;
        this.migrationLinkList = migrationLinkList;
    }

    /**
     * @return get changelog
     */
    public String getChangelog()
    {
        return changelog;
    }

    /**
     * @return get migration
     */
    public String getMigration()
    {
        return migration;
    }
}
