package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;
import com.inet.lib.util.StringFunctions;
import com.inet.store.client.internal.MavenChannel;
import com.inet.store.client.internal.TaskQueue;
import com.inet.store.client.shared.AvailableState;
import com.inet.store.client.shared.PluginMergedDetails;

/**
 * Minimal information about a plugin that is required to display the plugin card.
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
    //nothing to do 
  }

  /**
   * @return the displayName
   */
  public String getDisplayName()
  {
    return displayName;
  }

  /**
   * Create new description from a {@link PluginMergedDetails}.
   * 
   * @param plugin the plugin that should be used
   * @return the plugin description
   */
  public static PluginDescription from( PluginMergedDetails plugin )
  {
    // Builds only the fields needed for a plugin card. The private constructor forces use of this
    // factory.
    PluginDescription pluginDesc = new PluginDescription();
    pluginDesc.id = plugin.getId();
    pluginDesc.version = plugin.getUpdatedVersion();
    // A pending update version is preferred. The installed version is used when no update is
    // known.
    if( StringFunctions.isEmpty( pluginDesc.version ) )
    {
      pluginDesc.version = plugin.getVersion();
    }
    pluginDesc.displayName = plugin.getName();
    pluginDesc.description = plugin.getDescription();
    if( pluginDesc.description != null )
    {
      // Keeps only the first line of the description. The search starts at index 10, so a line
      // break within the first 10 characters does not cut it off. For example, "Short\nText
      // here\nMore" is cut at the second break.
      int idx = pluginDesc.description.indexOf( '\n', 10 );
      if( idx > 0 )
      {
        pluginDesc.description = pluginDesc.description.substring( 0, idx ).trim();
      }
    }
    pluginDesc.state = plugin.getAvailableState();
    // A queued task for this plugin overrides the reported state, so the card shows it as busy.
    if( TaskQueue.getInstance().hasTaskWithKey( plugin.getId() ) )
    {
      pluginDesc.state = AvailableState.InProgress;
    }
    pluginDesc.faulty = !StringFunctions.isEmpty( plugin.getError() );
    pluginDesc.beta = MavenChannel.Beta == plugin.getUpdatedChannel();
    // Flags are compared as plain strings, and "jar" marks a plugin delivered as a jar.
    pluginDesc.isJar = plugin.getFlags().contains( "jar" );
    return pluginDesc;
  }
}
