package com.inet.store.client.internal;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.shared.PluginMergedDetails;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Provides helping methods for release notes creation/management.
 */
@InternalApi
public class ReleaseNotesUtils
{
    /**
     * The known group keys in their sort order.
     */
    private static final List<String> GROUP_KEYS = Arrays.asList( "changes", "bugfixes", "security", "migration" );

    /**
     * Plugin id of the core plugin.
     */
    private static final String CORE_PLUGIN_ID = ServerPluginManager.getInstance().getCorePluginId();
    
    /**
     * Core plugin first, then plugins depending on the core, then by name.
     */
    private static final Comparator<PluginMergedDetails> PLUGIN_ORDER = ( a, b ) -> {
        // The core plugin always sorts first. If both a and b are the core plugin, -1 is returned
        // even though they are equal.
        if( CORE_PLUGIN_ID.equals( a.getId() ) )
        {
            return -1;
        }
        else if( CORE_PLUGIN_ID.equals( b.getId() ) )
        {
            return 1;
        }
        
        // plugins depending on the core come first
        boolean aDeps = a.getDependencies().contains( CORE_PLUGIN_ID );
        boolean bDeps = b.getDependencies().contains( CORE_PLUGIN_ID );
        // Among the other plugins, those depending directly on the core come before those that do
        // not.
        if( aDeps != bDeps )
        {
            return aDeps ? -1 : 1;
        }
        
        // The TreeSet treats a compare result of 0 as a duplicate, so two plugins whose names
        // differ only in case keep just one entry.
        return a.getName().compareToIgnoreCase( b.getName() );
    };

    /**
     * Create a map of lang => group => changes from a changelog in pom format, for example:
     * 
     * <pre>
     * [changes]
     * Added a plugin
     * 
     * [changes:de]
     * Plugin hinzugefügt
     * 
     * [bugfixes]
     * Fixed an issue with the plugin
     * </pre>
     * 
     * The stored structure reads like this: translations => groups => lines. The groups are sorted with the
     * {@link GroupedLabelsComparator} so that entries with "changes" will be returned at first.
     *
     * @param changelog as String with localized changes including release notes informations
     * @param defaultGroup to use for changes not associated with a group
     * @return map with changelog per group and locale
     */
    public static Map<String, Map<String, String>> createGroupedChanges( String changelog, String defaultGroup )
    {

        // Map from language to group to text; lines before the first header go to defaultGroup and
        // the language "en".
        Map<String, Map<String, String>> contentByLocale = new HashMap<>();
        String group = defaultGroup;
        String lang = "en";

        if( !StringFunctions.isEmpty( changelog ) )
        {
            String[] lines = changelog.split( "\n" );
            for( String line : lines )
            {
                String trimmed = line.trim();
                if( trimmed.startsWith( "[" ) && trimmed.endsWith( "]" ) )
                {
                    //header, starting new group
                    String header = trimmed.substring( 1, trimmed.length() - 1 ).toLowerCase();
                    // Header "[bugfixes:de]" gives group "bugfixes" and language "de"; "[changes]"
                    // gives group "changes" and language "en". Headers are lowercased.
                    String[] headerParts = header.split( ":", 2 );
                    group = headerParts[0];
                    lang = headerParts.length > 1 ? headerParts[1] : "en";
                }
                else
                {
                    //content of current group
                    Map<String, String> current = contentByLocale.get( lang );
                    if( current == null )
                    {
                        // Groups are sorted by GROUP_KEYS. Unknown groups get index -1, so they
                        // sort first and all compare as equal to each other, which means texts of
                        // different unknown groups are merged into a single entry.
                        current = new TreeMap<>( new GroupedLabelsComparator() );
                        contentByLocale.put( lang, current );
                    }
                    // Each line keeps its leading whitespace and gets exactly one "\n"; lines of
                    // the same group are appended in order.
                    current.merge( group, line.stripTrailing() + "\n", String::concat );
                }
            }
        }
        // reduce trailing empty lines to a single new line
        contentByLocale.entrySet().forEach( entry -> entry.getValue().entrySet().forEach( change -> {
            String v = change.getValue();
            // Removes one newline per loop pass until just one trailing "\n" remains; a value
            // ending in "\n\n\n" becomes one ending in "\n".
            while( v.endsWith( "\n\n" ) )
            {
                v = v.substring( 0, v.length() - 1 );
                change.setValue( v );
            }
        } ) );

        return contentByLocale;
    }

    /**
     * Creates the localized release notes text with a heading for each group except "changes" and "migration".
     *
     * @param changelog as String with localized changes including release notes informations
     * @param defaultGroup to use for changes not associated with a group
     * @param currentLocale locale requested to get translations/content of
     * @return localized text block with fields for groups like: Changes, Bugfixes, ...
     * @see #createGroupedChanges(String, String)
     */
    public static String createLocalizedChanges( String changelog, String defaultGroup, String currentLocale )
    {
        if( !StringFunctions.isEmpty( changelog ) )
        {
            /*
             * If locale-content isn't available, fallback to english, if available, else use first
             */
            Map<String, Map<String, String>> releaseNotes = createGroupedChanges( changelog, defaultGroup );
            // The language is looked up exactly as given; headers are lowercased, so currentLocale
            // must be lowercase to match.
            Map<String, String> content = releaseNotes.get( currentLocale );
            if( content == null )
            {
                content = releaseNotes.get( "en" );
            }
            if( content == null )
            {
                content = releaseNotes.isEmpty() ? Collections.emptyMap() : releaseNotes.values().iterator().next();
            }
            StringBuilder sb = new StringBuilder();
            for( Map.Entry<String, String> entry : content.entrySet() )
            {
                String value = entry.getValue();
                if( !StringFunctions.isEmpty( value ) )
                {
                    // The "changes" and "migration" groups are appended without a heading; every
                    // other group gets a "#### " title from its localized label.
                    if( !Arrays.asList( "changes", "migration" ).contains( entry.getKey() ) )
                    {
                        sb.append( "#### " );
                        sb.append( PluginStoreClientPlugin.CLIENT_MSG.getMsg( "releasenotes.group." + entry.getKey() ) );
                        sb.append( "\n" );
                    }
                    sb.append( value );
                }
            }
            changelog = sb.toString();
        }
        // Null or empty input is returned unchanged.
        return changelog;
    }

    /**
     * Gets localized String of given group key
     * 
     * @param key to get localized value for
     * @return localized String
     */
    public static String groupLabelForKey( String key )
    {
        // The check only runs when assertions are enabled.
        assert GROUP_KEYS.contains( key );
        return PluginStoreClientPlugin.CLIENT_MSG.getMsg( "releasenotes.group." + key );
    }

    /**
     * {@link Comparator} for grouped content from pom's {@link PluginDetail#getChangelog() changelog} field. It simply
     * sets "changes" from changelog first, then "bugfixes", "security" and then "migration".
     */
    @InternalApi
    public static final class GroupedLabelsComparator implements Comparator<String>
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare( String g1, String g2 )
        {
            int i1 = GROUP_KEYS.indexOf( g1 );
            int i2 = GROUP_KEYS.indexOf( g2 );
            // Groups not listed in GROUP_KEYS get index -1, so they sort before "changes".
            return Integer.compare( i1, i2 );
        }

    }

    /**
     * Returns all installed plugins, sorted with the core plugin first.
     * 
     * @return a sorted set of the installed plugins
     */
    public static Set<PluginMergedDetails> getInstalledAndSortedPluginDescriptions()
    {
        PluginConfigManager manager = PluginConfigManager.getInstance();
        Set<String> installedPluginsIDs = manager.getInstalledPluginsIDs();
        
        Set<PluginMergedDetails> plugins = new TreeSet<>( ReleaseNotesUtils.PLUGIN_ORDER );
        
        for( String installedPluginId : installedPluginsIDs )
        {
            // Each installed id is added through the TreeSet, so PLUGIN_ORDER decides both the
            // order and which entries count as duplicates.
            PluginMergedDetails plugin = manager.getPlugin( installedPluginId, false, null );
            plugins.add( plugin );
        }
        
        return plugins;
    }

    
}
