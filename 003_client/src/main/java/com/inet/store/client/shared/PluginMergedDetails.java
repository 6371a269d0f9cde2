package com.inet.store.client.shared;

import com.inet.annotations.InternalApi;
import com.inet.store.client.internal.MavenChannel;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Transfer object for plugin details
 */
@InternalApi
public class PluginMergedDetails {

    /**
     * Immutable identity and state fields; the remaining fields are not final but this class never
     * changes them after construction.
     */
    private final String app;
    private final String id;

    private final AvailableState state;
    private final String error;
    private final boolean running;

    private final String name;
    private final String description;
    private final String version;
    private final List<String> categories;
    /**
     * Icon and teaser arrays are stored and returned as given, so callers share the same array.
     */
    private final byte[] icon;

    private byte[] teaser;
    private List<byte[]> screenshots;
    private String changelog;
    private String migration;
    private Collection<String> dependencies;
    private Collection<String> optionalDependencies;
    private long size;

    private String updatedVersion;
    private MavenChannel updatedChannel;
    private String betaVersion;
    private boolean updated;
    private InstallSource installSource;
    /**
     * Deactivatable and deinstallable are separate flags; one does not imply the other.
     */
    private boolean deactivatable; // plugin can be fully deactivated
    private boolean deinstallable; // plugin is deinstallable

    private Collection<String> flags;

    /**
     * Creates a new instance.
     * 
     * @param app                   the application
     * @param id                    the id
     * @param version               installed version of the plugin
     * @param state                 the available state
     * @param error                 the error message
     * @param running               true if the plugin is running
     * @param name                  the name
     * @param description           the description
     * @param categories            the categories
     * @param icon                  the icon
     * @param teaser                the teaser image
     * @param screenshots           the screenshots
     * @param changelog             the changelog
     * @param migration             the migration
     * @param dependencies          the dependencies
     * @param optionalDependencies  the optional dependencies
     * @param size                  the size of the plugin
     * @param updatedVersion        the version of the latest update
     * @param betaVersion           the version of the latest beta
     * @param updated               true if an update is available
     * @param updatedChannel        the channel of the latest update
     * @param installSource         the last install source
     * @param deactivatable         if true the plugin can be deactivated
     * @param deinstallable         if true the plugin is fully deinstallable.
     * @param flags                 Flags of the plugin
     */
    public PluginMergedDetails(String app, //
                               String id, //
                               String version, //
                               AvailableState state, //
                               String error, //
                               boolean running, //
                               String name, //
                               String description, //
                               List<String> categories, //
                               @Nullable byte[] icon, //
                               byte[] teaser, //
                               List<byte[]> screenshots, //
                               String changelog, //
                               String migration, //
                               Collection<String> dependencies, //
                               Collection<String> optionalDependencies, //
                               long size, //
                               String updatedVersion, //
                               String betaVersion, //
                               boolean updated, //
                               MavenChannel updatedChannel, //
                               InstallSource installSource, //
                               boolean deactivatable, //
                               boolean deinstallable, //
                               Collection<String> flags) { //
        // Stores every argument as passed. There are no null checks and no copies, so collections
        // and arrays stay shared with the caller.
        super();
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
        this.screenshots = screenshots;
        this.changelog = changelog;
        this.migration = migration;
        this.dependencies = dependencies;
        this.optionalDependencies = optionalDependencies;
        this.size = size;
        this.updatedVersion = updatedVersion;
        this.betaVersion = betaVersion;
        this.updated = updated;
        this.updatedChannel = updatedChannel;
        this.installSource = installSource;
        this.deactivatable = deactivatable;
        this.deinstallable = deinstallable;
        this.flags = flags;
    }

    /**
     * @return the app
     */
    public String getApp() {
        return app;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the version installed for the plugin
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return the list of flags for the plugin
     */
    public @Nonnull Collection<String> getFlags() {
        // A null flags collection is reported as an empty set, so callers never get null.
        return flags != null ? flags : Collections.emptySet();
    }

    /**
     * @return the state
     */
    public AvailableState getAvailableState() {
        return state;
    }

    /**
     * @return true if the plugin is running
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * @return the name
     */
    public String getName() {
        if (name != null) {
            // The stored name is run through MessageFormat with no arguments, so quoting and brace
            // syntax in it are resolved. Malformed patterns make format throw
            // IllegalArgumentException.
            return MessageFormat.format(name, (Object[])null);
        }
        return null;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        if (description != null) {
            // Same MessageFormat handling as getName; a null description stays null.
            return MessageFormat.format(description, (Object[])null);
        }
        return null;
    }

    /**
     * @return the categories
     */
    public List<String> getCategories() {
        return categories;
    }

    /**
     * @return the icon image as byte array
     */
    public @Nullable byte[] getIcon() {
        return icon;
    }

    /**
     * @return the teaser image as byte array
     */
    public @Nullable byte[] getTeaser() {
        return teaser;
    }

    /**
     * @return a list of screenshots as byte arrays
     */
    public @Nonnull List<byte[]> getScreenshots() {
        // Null screenshots become an empty list, unlike getTeaser, which may return null.
        return screenshots == null ? Collections.emptyList() : screenshots;
    }

    /**
     * @return the changelog
     */
    public @Nullable String getChangelog() {
        return changelog;
    }

    /**
     * @return the migration
     */
    public @Nullable String getMigration() {
        return migration;
    }

    /**
     * @return the plugin dependencies
     */
    public @Nonnull Collection<String> getDependencies() {
        // Marked Nonnull, but the value is returned unchecked, so a null constructor argument
        // comes back as null.
        return dependencies;
    }

    /**
     * @return the optional plugin dependencies
     */
    public @Nonnull Collection<String> getOptionalDependencies() {
        // Same as getDependencies: a null passed in is returned unchanged despite the annotation.
        return optionalDependencies;
    }

    /**
     * @return the size
     */
    public long getArtifactSize() {
        return size;
    }

    /**
     * @return the version of the latest update
     */
    public String getUpdatedVersion() {
        return updatedVersion;
    }

    /**
     * @return the channel to download the latest update
     */
    public MavenChannel getUpdatedChannel() {
        return updatedChannel;
    }

    /**
     * @return the version of the latest beta
     */
    public String getBetaVersion() {
        return betaVersion;
    }

    /**
     * @return true if there is an update available
     */
    public boolean isUpdated() {
        return updated;
    }

    /**
     * @return the error
     */
    public String getError() {
        return error;
    }

    /**
     * @return the last installation source
     */
    public InstallSource getInstallSource() {
        return installSource;
    }

    /**
     * @return boolean true if this plugin is deactivatable.
     */
    public boolean isDeactivatable() {
        return deactivatable;
    }

    /**
     * @return boolean true if this plugin is deinstallable.
     */
    public boolean isDeinstallable() {
        return deinstallable;
    }

}
