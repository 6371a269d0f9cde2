/*
 * Parses a plain-text changelog into sections keyed by language and group label, and renders one
 * language as text with translated "####" section titles. Bracketed header lines switch the
 * current label and language or, with the meta prefix, store key/value pairs under a
 * pseudo-language "meta"; all other lines are appended to the current section.
 * createLocalizedChanges builds on createGroupedChanges, and the GROUP_LABELS order drives both
 * its section sort and GroupedLabelsComparator. It also lists installed plugins with the core
 * plugin first.
 */
package com.inet.store.client.internal;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.shared.PluginMergedDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nonnull;

/**
 * Utils for grouping release changes by label.
 */
@InternalApi
public class ReleaseNotesUtils {

    /**
     * Supported groups for change entries.
     */
    public static final List<String> GROUP_LABELS = Arrays.asList( "general", "changes", "bugfixes", "security", "migration" );

    /**
     * Read once at class initialization, so the plugin manager must be available before this class
     * is first used.
     */
    private static final String corePluginId = ServerPluginManager.getInstance().getCorePluginId();

    /**
     * Orders the core plugin first, then plugins whose dependencies contain the core id, then the
     * rest, each group by name ignoring case. In a TreeSet, two plugins of the same group whose
     * names differ only in case compare as 0, so only one is kept.
     */
    private static final Comparator<PluginMergedDetails> pluginComparator = ( a, b ) -> {
        if( corePluginId.equals( a.getId() ) ) {
            return -1;
        }
        if( corePluginId.equals( b.getId() ) ) {
            return 1;
        }
        boolean aDependency = a.getDependencies().contains( corePluginId );
        if( aDependency != b.getDependencies().contains( corePluginId ) ) {
            return aDependency ? -1 : 1;
        }
        return a.getName().compareToIgnoreCase( b.getName() );
    };

    /**
     * Create grouped changes.
     *
     * @param changelog the changelog to group
     * @param defaultGroupLabel the default group
     * @return map of language to a map of group label to grouped changes
     */
    public static Map<String, Map<String, String>> createGroupedChanges( String changelog, String defaultGroupLabel )
    {
        // Lines before any header go to the default label in "en"; a later header without a
        // language part resets the language to "en".
        String targetLangauge = "en";
        Map<String, Map<String, String>> groups = new HashMap<>();
        String currentLabel = defaultGroupLabel;
        if( !StringFunctions.isEmpty( changelog ) ) {
            changelog = changelog.replace( "\r", "" ).trim();
            String[] multiLine = changelog.split( "\n" );
            for( String line : multiLine ) {
                String trimmedLine = line.trim();
                boolean groupHeader = trimmedLine.startsWith( "[" ) && trimmedLine.endsWith( "]" );

                if( groupHeader ) {
                    // Header text is lowercased, including any language and meta value;
                    // "[Bugfixes:DE]" gives label "bugfixes" and language "de".
                    trimmedLine = trimmedLine.substring( 1, trimmedLine.length() - 1 ).toLowerCase();
                    String[] splitted = trimmedLine.split( ":", 2 );
                    // "[meta:key:value]" stores value under key in the "meta" map; "[meta]" and
                    // "[meta:]" are ignored, and a key without a value maps to an empty string.
                    if( "meta".equals( splitted[0] ) ) {
                        if( splitted.length == 2 && !StringFunctions.isEmpty( splitted[1] ) ) {
                            String[] metaKeyval = splitted[1].split( ":", 2 );
                            String metaKey = Objects.requireNonNullElse( metaKeyval[0], "" );
                            String metaValue = Objects.requireNonNullElse( metaKeyval.length > 1 ? metaKeyval[1] : null, "" );
                            String metaLabel = Objects.requireNonNullElse( splitted[0], "" );
                            addEntry( groups, metaKey, metaLabel, metaValue );
                        }
                    } else {
                        currentLabel = splitted[0];
                        targetLangauge = splitted.length > 1 ? splitted[1] : "en";
                    }
                } else {
                    // group the changes by language and label
                    Map<String, String> changes = groups.get( targetLangauge );
                    if( changes == null ) {
                        changes = new TreeMap<>( new GroupedLabelsComparator() );
                        groups.put( targetLangauge, changes );
                    }
                    // Lines of the "general" label end with a blank line, others with one newline;
                    // blank changelog lines are kept as empty entries.
                    String lineEnd = "\n";
                    if( "general".equals( currentLabel ) ) {
                        lineEnd += "\n";
                    }
                    changes.merge( currentLabel, line.stripTrailing() + lineEnd, String::concat );
                }
            }
        }

        // Trailing blank lines are cut from every non-general section down to one newline, so "-
        // a\n\n\n" becomes "- a\n", while "general" keeps its double newline. The meta map passes
        // through this loop too.
        groups.entrySet().forEach( langEntry -> {
            langEntry.getValue().entrySet().forEach( labelEntry -> {
                String labelKey = labelEntry.getKey();
                String labelValue = labelEntry.getValue();
                while( !"general".equals( labelKey ) && labelValue.endsWith( "\n\n" ) ) {
                    labelValue = labelValue.substring( 0, labelValue.length() - 1 );
                    labelEntry.setValue( labelValue );
                }
            } );
        } );

        return groups;
    }

    private static void addEntry( @Nonnull Map<String, Map<String, String>> groups, @Nonnull String key, @Nonnull String label,
                                  @Nonnull String value )
    {
        // Meta entries sit in the same top-level map as the languages, under the label "meta",
        // which is why createLocalizedChanges returns the input unchanged for lang "meta".
        Map<String, String> target = groups.get( label );
        if( target == null ) {
            // Meta keys are no group labels, so they keep their natural order.
            target = "meta".equals( label ) ? new TreeMap<>() : new TreeMap<>( new GroupedLabelsComparator() );
            target.put( key, "" );
            groups.put( label, target );
        }
        if( "meta".equals( label ) ) {
            target.put( key, value );
        } else {
            // Non-meta values concatenate, each non-empty one followed by a newline.
            target.merge( key, value + ( StringFunctions.isEmpty( value ) ? "" : "\n" ), String::concat );
        }
    }

    /**
     * Get the group label.
     *
     * @param key the key defined by the changelog e.g. "bugfixes"
     * @return the translated label
     */
    public static String groupLabelForKey( String key )
    {
        // The assert runs only when assertions are enabled; otherwise any key is looked up as
        // "releasenotes.group." plus the key.
        assert GROUP_LABELS.contains( key );
        return PluginStoreClientPlugin.CLIENT_MSG.getMsg( "releasenotes.group." + key );
    }

    @InternalApi
    public static final class GroupedLabelsComparator implements Comparator<String> {

        @Override
        public int compare( String o1, String o2 )
        {
            // Labels missing from GROUP_LABELS get index -1 and sort before all known ones; two
            // such labels compare as 0, so a TreeMap using this comparator keeps them under one
            // key and concatenates their lines.
            return Integer.compare( GROUP_LABELS.indexOf( o1 ), GROUP_LABELS.indexOf( o2 ) );
        }
    }

    /**
     * Try to translate the changes.
     *
     * @param changelog the full changelog
     * @param defaultGroup the group without a label
     * @param lang the target language
     * @return the changes for the target language if available, else fallback to english or not a keyed format
     */
    public static String createLocalizedChanges( String changelog, String defaultGroup, String lang )
    {
        // Empty input and the pseudo-language "meta" are returned unchanged.
        if( !StringFunctions.isEmpty( changelog ) && !"meta".equals( lang ) ) {
            Map<String, Map<String, String>> grouped = createGroupedChanges( changelog, defaultGroup );
            Map<String, String> target = grouped.get( lang );
            if( target == null ) {
                // fallback to en
                target = grouped.get( "en" );
                // Neither the requested language nor "en" has any change lines, for example when
                // the changelog holds only meta headers: not a keyed format.
                if( target == null ) {
                    return changelog;
                }
            }

            boolean addedTitle = false;
            StringBuilder localized = new StringBuilder();
            List<Map.Entry<String, String>> sortedEntries = new ArrayList<>( target.entrySet() );
            // Sorting by GROUP_LABELS index fixes the section order general, changes, bugfixes,
            // security, migration.
            sortedEntries.sort( Comparator.comparingInt( ( e ) -> GROUP_LABELS.indexOf( e.getKey() ) ) );
            for( Map.Entry<String, String> entry : sortedEntries ) {
                String value = entry.getValue();
                if( !StringFunctions.isEmpty( value ) ) {
                    // With default group "general" only the "general" section is emitted; with any
                    // other default group the "general" section is skipped and all others are
                    // emitted.
                    if( "general".equals( defaultGroup ) ) {
                        if( !"general".equals( entry.getKey() ) || "migration".equals( entry.getKey() ) ) {
                            continue;
                        }
                    } else {
                        if( "general".equals( entry.getKey() ) ) {
                            continue;
                        }
                    }
                    // A title is skipped only while none has been written yet and the section is
                    // changes, migration or general; sections changes then bugfixes give "-
                    // x\n#### <bugfixes title>\n- y\n".
                    if( addedTitle || !Arrays.asList( "changes", "migration", "general" ).contains( entry.getKey() ) ) {
                        localized.append( "#### " )
                                 .append( PluginStoreClientPlugin.CLIENT_MSG.getMsg( "releasenotes.group." + entry.getKey() ) )
                                 .append( "\n" );
                        addedTitle = true;
                    }
                    localized.append( value );
                }
            }
            changelog = localized.toString();
        }
        return changelog;
    }

    /**
     * Get a sorted set of all installed plugins.
     *
     * @return the set of all installed plugins
     */
    public static Set<PluginMergedDetails> getInstalledAndSortedPluginDescriptions()
    {
        PluginConfigManager configManager = PluginConfigManager.getInstance();
        Set<String> installedIDs = configManager.getInstalledPluginsIDs();
        // The TreeSet applies pluginComparator, so descriptions it ranks as equal collapse into
        // one entry.
        Set<PluginMergedDetails> descriptions = new TreeSet<>( pluginComparator );
        for( String pluginID : installedIDs ) {
            PluginMergedDetails desc = configManager.getPlugin( pluginID, false, null );
            descriptions.add( desc );
        }
        return descriptions;
    }
}
