package com.inet.store.client.shared;

import com.inet.annotations.InternalApi;
import com.inet.shared.utils.Version;
import com.inet.store.client.internal.MavenChannel;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains details about a plugin.
 */
@InternalApi
public class PluginMergedDetails
{

    /**
     * Id of the app this plugin belongs to.
     */
    private final String app;

    private final String id;

    private final AvailableState state;

    private final boolean running;

    private final String name;

    private final String description;

    /**
     * Kept as a string. Derived major.minor lookups parse it on each call.
     */
    private final String version;

    private final List<String> categories;

    private final byte[] icon;

    /**
     * Loaded only when loadTeaser is called. A null supplier means there is no teaser.
     */
    private Supplier<byte[]> teaser;

    /**
     * Number of valid indexes for loadScreenshot, from 0 to screenshotCount - 1.
     */
    private int screenshotCount;

    private IntFunction<byte[]> screenshots;

    /**
     * Maps a version string such as "2.3" to log text. The three log functions are called lazily
     * on each getter call.
     */
    private Function<String, String> generalLog;

    private Function<String, String> changelog;

    private Function<String, String> migration;

    private Collection<String> changes;

    private Collection<String> dependencies;

    private Collection<String> optionalDependencies;

    private long size;

    private String updatedVersion;

    private MavenChannel updatedChannel;

    private String betaVersion;

    private boolean updated;

    private final String error;

    private InstallSource installSource;

    private boolean deactivatable;

    private boolean deinstallable;

    /**
     * May be null. getFlags substitutes an empty set.
     */
    private Collection<String> flags;

    /**
     * Create a new instance.
     * 
     * @param id the id of the plugin
     * @param state the state of the plugin
     * @param running is the plugin running
     * @param name the name of the plugin
     * @param description the plugin description
     * @param categories the categories of a plugin
     * @param icon the icon
     * @param teaser the teaser called lazy
     * @param screenshotCount the number of screenshots
     * @param screenshots the function that holds all screenshots
     * @param changes the changes of this Plugin
     * @param generallog a {@link Function} to collect the full changelog for this plugin
     * @param changelog a {@link Function} to collect the changelog for this plugin
     * @param migration a {@link Function} to collect the migration step of this plugin
     * @param dependencies a list of plugins this plugin depends on
     * @param optionalDependencies a list of plugins this plugin depends on, but not required
     * @param size the maven main file size
     * @param updatedVersion the version at where this plugin is updateable
     * @param betaVersion the version at where is a beta version of this plugin available for update
     * @param isUpdated true when the plugin was installed via MavenManager
     * @param updatedChannel the channel this has been updated from
     * @param installSource the source of the installed Plugin if available
     * @param deactivatable true if the plugin can be deactivated
     * @param deinstallable true if the plugin can be Uninstalled
     * @param flags describing the plugin
     */
    public PluginMergedDetails( String app, String id, String version, AvailableState state, String error,
                                boolean running, String name, String description, List<String> categories, byte[] icon,
                                Supplier<byte[]> teaser, int screenshotCount, IntFunction<byte[]> screenshots,
                                @Nonnull Collection<String> changes, @Nonnull Function<String, String> generallog,
                                @Nonnull Function<String, String> changelog,
                                @Nonnull Function<String, String> migration, Collection<String> dependencies,
                                Collection<String> optionalDependencies, long size, String updatedVersion, String betaVersion,
                                boolean isUpdated, MavenChannel updatedChannel, InstallSource installSource,
                                boolean deactivatable, boolean deinstallable, Collection<String> flags )
    {
        // Every collection and function is stored by reference, so later changes by the caller
        // show through.
        this.app = app;
        this.id = id;
        this.state = state;
        this.error = error;
        this.running = running;
        this.name = name;
        this.description = description;
        this.version = version;
        this.categories = categories;
        this.icon = icon;
        this.teaser = teaser;
        this.screenshotCount = screenshotCount;
        this.screenshots = screenshots;
        this.generalLog = generallog;
        this.changelog = changelog;
        this.migration = migration;
        this.changes = changes;
        this.dependencies = dependencies;
        this.optionalDependencies = optionalDependencies;
        this.size = size;
        this.updatedVersion = updatedVersion;
        this.betaVersion = betaVersion;
        this.updated = isUpdated;
        this.updatedChannel = updatedChannel;
        this.installSource = installSource;
        this.deactivatable = deactivatable;
        this.deinstallable = deinstallable;
        this.flags = flags;
    }

    /**
     * @return the id of the app this plugin is part of
     */
    public String getApp()
    {
        return app;
    }

    /**
     * @return the id of the plugin
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return the version
     */
    public String getVersion()
    {
        // Throws NullPointerException if the instance was built with a null version.
        return version.toString();
    }

    /**
     * @return the plugin flags
     */
    @Nonnull
    public Collection<String> getFlags()
    {
        return flags != null ? flags : Collections.emptySet();
    }

    /**
     * @return the state of the plugin
     */
    public AvailableState getAvailableState()
    {
        return state;
    }

    /**
     * @return is the plugin running
     */
    public boolean isRunning()
    {
        return running;
    }

    /**
     * @return the name of the plugin
     */
    public String getName()
    {
        if( name != null )
        {
            // Running the text through MessageFormat with no arguments unescapes quotes, so ''
            // becomes '. It also throws IllegalArgumentException on malformed braces.
            return MessageFormat.format( name, (Object[])null );
        }
        return null;
    }

    /**
     * @return the description of a plugin
     */
    public String getDescription()
    {
        if( description != null )
        {
            // Same MessageFormat unescaping as getName.
            return MessageFormat.format( description, (Object[])null );
        }
        return null;
    }

    /**
     * @return the categories of a plugin
     */
    public List<String> getCategories()
    {
        return categories;
    }

    /**
     * @return the icon
     */
    public byte[] getIcon()
    {
        return icon;
    }

    /**
     * @return the teaser
     */
    public byte[] loadTeaser()
    {
        return teaser != null ? teaser.get() : null;
    }

    /**
     * @return true if there is a teaser
     */
    public boolean hasTeaser()
    {
        return teaser != null;
    }

    /**
     * @return the number of screenshots
     */
    public int getScreenshotCount()
    {
        return screenshotCount;
    }

    /**
     * @param idx the index (0 based) of the screenshot
     * @return the screenshot
     */
    public byte[] loadScreenshot( int idx )
    {
        // The index is passed straight to the function, so the function decides what happens out
        // of range.
        return screenshots != null ? screenshots.apply( idx ) : null;
    }

    /**
     * @return the changes
     */
    @Nonnull
    public Collection<String> getChanges()
    {
        return changes;
    }

    /**
     * @return the changelog for the current version of this plugin or null
     */
    @Nullable
    public String getChangelog()
    {
        // Looks up by major.minor only. For example, version "2.3.7" queries the key "2.3".
        return getChangelog( getMajorMinorVersion() );
    }

    /**
     * @param version The version to get the changelog for
     * @return the changelog as a String or null if no log is defined
     */
    @Nullable
    public String getChangelog( @Nonnull Version version )
    {
        return changelog != null ? changelog.apply( version.toString() ) : null;
    }

    /**
     * @return the general log for the current version of this plugin or null
     */
    @Nullable
    public String getGeneralLog()
    {
        return getGeneralLog( getMajorMinorVersion() );
    }

    /**
     * @param version The version to get the general log for
     * @return the general log as a String or null if no log is defined
     */
    @Nullable
    public String getGeneralLog( @Nonnull Version version )
    {
        return generalLog != null ? generalLog.apply( version.toString() ) : null;
    }

    /**
     * @return the migration step for the current version of this plugin or null
     */
    @Nullable
    public String getMigration()
    {
        return getMigration( getMajorMinorVersion() );
    }

    /**
     * Create a Version just for the major and minor
     * 
     * @param version version to extract the major and minor components
     * @return the new Version
     */
    public static Version getMajorMinorVersion( String version )
    {
        // Any patch or build part is dropped, so "5.12.1043" becomes Version "5.12".
        Version v = new Version( version );
        return new Version( v.getMajor() + "." + v.getMinor() );
    }

    /**
     * @return Version instance with major and minor version
     */
    public Version getMajorMinorVersion()
    {
        return getMajorMinorVersion( version );
    }

    /**
     * @param version The version to get the migration for
     * @return the migration as a String or null if no migration is defined
     */
    @Nullable
    public String getMigration( @Nonnull Version version )
    {
        // A null function means no migration data, and this returns null instead of throwing.
        return migration != null ? migration.apply( version.toString() ) : null;
    }

    /**
     * @return the dependencies
     */
    @Nonnull
    public Collection<String> getDependencies()
    {
        return dependencies;
    }

    /**
     * @return the optional dependencies
     */
    @Nonnull
    public Collection<String> getOptionalDependencies()
    {
        return optionalDependencies;
    }

    /**
     * @return the maven main file size in bytes
     */
    public long getArtifactSize()
    {
        return size;
    }

    /**
     * @return the version at which an update for this plugin is available, may be <code>null</code>
     */
    public String getUpdatedVersion()
    {
        return updatedVersion;
    }

    /**
     * @return the channel the updated version was taken from, may be <code>null</code>
     */
    public MavenChannel getUpdatedChannel()
    {
        return updatedChannel;
    }

    /**
     * @return the version at which a beta for this plugin is available, may be <code>null</code>
     */
    public String getBetaVersion()
    {
        return betaVersion;
    }

    /**
     * @return true if the plugin is installed via MavenManager
     */
    public boolean isUpdated()
    {
        return updated;
    }

    /**
     * @return the error if there is any or null
     */
    public String getError()
    {
        return error;
    }

    /**
     * @return the source where we installed this plugin from
     */
    public InstallSource getInstallSource()
    {
        return installSource;
    }

    /**
     * @return true if the plugin can be deactivated
     */
    public boolean isDeactivatable()
    {
        return deactivatable;
    }

    /**
     * @return true if the plugin can be deinstalled
     */
    public boolean isDeinstallable()
    {
        return deinstallable;
    }
}
