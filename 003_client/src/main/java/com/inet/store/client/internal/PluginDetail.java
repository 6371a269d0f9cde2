package com.inet.store.client.internal;

import com.inet.annotations.JsonData;
import com.inet.lib.util.StringFunctions;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Detail information of a plugin.
 */
@JsonData
public class PluginDetail extends ArtifactKey
{

    /**
     * Id of the belonging app.
     */
    private String app;

    /**
     * base64 encoded icon data.
     */
    private String icon;

    /**
     * base64 encoded teaser image data.
     */
    private String teaser;

    /**
     * Count of the screenshots.
     */
    private int screenshotCount;

    /**
     * The changelog text.
     */
    private String changelog;

    private String migration;

    /**
     * Localized names keyed by language code, such as "en"; getDisplayName() falls back to the
     * plugin id.
     */
    private Map<String, String> displayNames = new HashMap<>();

    private Map<String, String> descriptions = new HashMap<>();

    /**
     * Category ids.
     */
    private List<String> categories;

    /**
     * List of all plugin dependencies of the artifact.
     */
    @Nonnull
    private List<String> dependencies;

    /**
     * List of all optional plugin dependencies of the artifact.
     */
    @Nonnull
    private List<String> optionalDependencies;

    /**
     * Size of the corresponding artifact file.
     */
    private long size;

    /**
     * SHA 1 file checksum of the artifact file
     */
    private String sha1;

    /**
     * plugin flags
     */
    private Collection<String> flags;

    /**
     * Only for json.
     */
    private PluginDetail()
    {
        super();
    }

    /**
     * @param id of the plugin.
     * @param version of the plugin.
     * @param channel to specify if the plugin version is a beta version or release
     * @param app id of the app the plugin belongs to
     * @param icon encoded icon data of the plugin.
     * @param teaser encoded teaser image data of the plugin.
     * @param screenshotCount count of the screenshots of the plugin.
     * @param changelog the changelog text.
     * @param migration the migration notes.
     * @param displayNames localized names
     * @param descriptions localized detail descriptions
     * @param categories plugin categories as list
     * @param dependencies list of all plugin dependencies of the artifact.
     * @param optionalDependencies list of all optional plugin dependencies of the artifact.
     * @param size of the corresponding artifact file.
     * @param sha1 checksum of the artifact file
     * @param flags plugin flags
     */
    public PluginDetail( @Nonnull String id, //
            @Nonnull String version, //
            @Nonnull MavenChannel channel, //
            String app, //
            String icon, //
            String teaser, //
            int screenshotCount, //
            String changelog, //
            String migration, //
            Map<String, String> displayNames, //
            Map<String, String> descriptions, //
            List<String> categories, //
            @Nonnull List<String> dependencies, //
            @Nonnull List<String> optionalDependencies, //
            long size, //
            String sha1, //
            Collection<String> flags )
    {
        super( id, version, channel );
        this.app = app;
        this.icon = icon;
        this.teaser = teaser;
        this.screenshotCount = screenshotCount;
        this.changelog = changelog;
        this.migration = migration;
        this.displayNames = displayNames;
        this.descriptions = descriptions;
        this.categories = categories;
        // The lists are stored as given, without copying, so later changes made by the caller show
        // up here.
        this.dependencies = dependencies;
        this.optionalDependencies = optionalDependencies;
        this.size = size;
        this.sha1 = sha1;
        this.flags = flags;
    }

    /**
     * Gets the display name for specific locale
     * 
     * @param locale read from names mapping
     * @return name for specific locale
     */
    @Nonnull
    String getDisplayName( @Nonnull Locale locale )
    {
        // If no name is found, the plugin id is used so the display name is never empty.
        return getLocalizedData( locale, displayNames, getId() );
    }

    /**
     * Gets the full description for specific locale
     * 
     * @param locale read from descriptions mapping
     * @return description for specific locale
     */
    String getDescription( @Nonnull Locale locale )
    {
        return getLocalizedData( locale, descriptions, "" );
    }

    /**
     * @param locale requested locale
     * @param data map to read from
     * @param defaultValue to return if not found in data
     * @return the data for given locale, else the English or first entry, else the default value
     */
    static String getLocalizedData( Locale locale, Map<String, String> data, String defaultValue )
    {
        // Lookup order is the requested language, then "en", then the first map entry, then the
        // default value. An empty string counts as missing at every step.
        String localized = data.get( locale.getLanguage() );
        if( StringFunctions.isEmpty( localized ) )
        {
            localized = data.get( "en" );
            if( StringFunctions.isEmpty( localized ) )
            {
                if( data.size() > 0 )
                {
                    // With a HashMap, the "first" entry is in no defined order.
                    localized = data.values().iterator().next();
                }
                if( StringFunctions.isEmpty( localized ) )
                {
                    localized = defaultValue;
                }
            }
        }
        return localized;
    }

    /**
     * Decodes a base64 string to a byte array
     *
     * @param str to convert
     * @return array or null if str is null
     */
    @Nullable
    private static byte[] getBytes( @Nullable String str )
    {
        // Decoding throws IllegalArgumentException if the string is not valid Base64.
        return str == null ? null : Base64.getDecoder().decode( str );
    }

    /**
     * Id of the application that includes this plugin.
     *
     * @return the id of the application.
     */
    public String getApp()
    {
        return app;
    }

    /**
     * @return the flags
     */
    public Collection<String> getFlags()
    {
        return flags;
    }

    /**
     * The icon as byte array.
     *
     * @return a byte array with the icon data.
     */
    @Nullable
    public byte[] getIcon()
    {
        return getBytes( icon );
    }

    /**
     * The teaser image as byte array.
     *
     * @return a byte array with the teaser image data.
     */
    @Nullable
    byte[] getTeaser()
    {
        return getBytes( teaser );
    }

    /**
     * The count of the screenshots.
     *
     * @return screenshot count
     * @see #getScreenshots(StateStorage)
     */
    int getScreenshotCount()
    {
        return screenshotCount;
    }

    /**
     * Get a list with all screenshots this method uses {@link #getScreenshotCount()} to create the key for
     * {@link #getStorageScreenshotKey(int)}
     *
     * @param storage to read the screenshots
     * @return all screenshots as byte arrays
     * @see #getScreenshotCount()
     * @see #getStorageScreenshotKey(int)
     */
    @Nonnull
    protected List<byte[]> getScreenshots( StateStorage storage )
    {
        // Screenshots missing from storage are skipped, so the list can hold fewer than
        // screenshotCount entries.
        if( screenshotCount == 0 )
        {
            return Collections.emptyList();
        }
        final ArrayList<byte[]> screenshots = new ArrayList<>( screenshotCount );
        for( int screenshot = 0; screenshot < screenshotCount; screenshot++ )
        {
            byte[] data = storage.load( getStorageScreenshotKey( screenshot ), byte[].class );
            if( data != null )
            {
                screenshots.add( data );
            }
        }
        return screenshots;
    }

    /**
     * Get the cache storage key for a screenshot
     *
     * @param screenshot index of the screenshot
     * @return the storage key for the screenshot
     */
    @Nonnull
    String getStorageScreenshotKey( int screenshot )
    {
        // Example: key "abc-Release" with index 2 gives "abc-Release-2". The version is not part
        // of the key.
        return getStoragePluginDetailKey() + "-" + screenshot;
    }

    /**
     * @return the list with category ids.
     */
    @Nonnull
    List<String> getCategories()
    {
        // Returns an empty list when categories were never set, for example when they are absent
        // from the JSON.
        return categories != null ? categories : Collections.emptyList();
    }

    /**
     * Get changelog string
     *
     * @return changelog
     */
    @Nullable
    String getChangelog()
    {
        return changelog;
    }

    /**
     * Get migration string
     *
     * @return migration
     */
    @Nullable
    String getMigration()
    {
        return migration;
    }

    /**
     * List of plugindependencies.
     *
     * @return collection with the artifact ids of the plugins, which this plugin depends on.
     */
    @Nonnull
    public Collection<String> getDependencies()
    {
        return dependencies;
    }

    /**
     * List of optional plugindependencies.
     *
     * @return collection with the artifact ids of the plugins, which this plugin optional depends on.
     */
    @Nonnull
    public Collection<String> getOptionalDependencies()
    {
        return optionalDependencies;
    }

    /**
     * The size of the artifact file.
     *
     * @return size in bytes.
     */
    public long getArtifactSize()
    {
        return size;
    }

    /**
     * The sha1 checksum of the artifact file
     *
     * @return sha1 checksum
     */
    public String getSha1()
    {
        return sha1;
    }
}
