/*
 * Builds the short plugin summary sent to the store page from full plugin details. It prefers the
 * update version over the installed version and shortens the description to its first line. It
 * marks plugins that the store worker still has pending as in progress, and it derives the faulty,
 * beta and jar flags.
 */
package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;
import com.inet.lib.util.StringFunctions;
import com.inet.store.client.internal.MavenChannel;
import com.inet.store.client.internal.StoreWorker;
import com.inet.store.client.shared.AvailableState;
import com.inet.store.client.shared.PluginMergedDetails;

/**
 * Server side description of a plugin.
 */
@JsonData
public class PluginDescription
{
    private String id;

    private String version;

    private String displayName;

    private String description;

    private boolean faulty;

    private AvailableState state;

    private boolean beta;

    private boolean isJar;

    private PluginDescription()
    {
    }

    /**
     * @return the displayName
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Creates a PluginDescription from the plugin.
     * @param plugin the plugin details
     * @return PluginDescription
     */
    public static PluginDescription from( PluginMergedDetails plugin )
    {
        PluginDescription description = new PluginDescription();
        description.id = plugin.getId();
        description.version = plugin.getUpdatedVersion();
        if( StringFunctions.isEmpty( description.version ) )
        {
            description.version = plugin.getVersion();
        }
        description.displayName = plugin.getName();
        description.description = plugin.getDescription();
        if( description.description != null )
        {
            // The search for a line break starts at index 10, so a break within the first ten
            // characters does not cut the text. For example, "Short\ntext\nmore" has a break at
            // index 10, so the result is "Short\ntext".
            int idx = description.description.indexOf( '\n', 10 );
            if( idx > 0 )
            {
                description.description = description.description.substring( 0, idx ).trim();
            }
        }
        description.state = plugin.getAvailableState();
        // Pending store work overrides the state taken from the details.
        if( StoreWorker.getInstance().isPending( plugin.getId() ) )
        {
            description.state = AvailableState.InProgress;
        }
        description.faulty = !StringFunctions.isEmpty( plugin.getError() );
        // The plugin counts as beta only when its update came from the beta channel, and a null
        // channel counts as not beta.
        description.beta = MavenChannel.Beta == plugin.getUpdatedChannel();
        description.isJar = plugin.getFlags().contains( "jar" );
        return description;
    }

}
