/*
 * Holds the store's metadata for one plugin artifact on top of its ArtifactKey identity: localized
 * names and descriptions, icon, teaser, screenshot count, changelog and migration notes,
 * categories, dependencies, size and checksum. Binary parts arrive as Base64 strings and are
 * decoded on demand. The teaser can be moved into a StateStorage, after which the field is left
 * empty as a marker. Every storage key for teasers, screenshots, changelogs and migrations starts
 * with getStoragePluginDetailKey, which is the id with classifier plus the channel, so entries of
 * different channels stay apart.
 */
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
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
public class PluginDetail extends ArtifactKey {

    private String app;

    /**
     * Base64 text of the icon image, decoded anew on each getIcon call.
     */
    private String icon;

    /**
     * Base64 teaser image; null means there is none, and an empty string means saveTeaser has
     * written it to StateStorage.
     */
    private String teaser;

    private int screenshotCount;

    private String changelog;

    private String migration;

    /**
     * Keyed by language code such as "en"; getLocalizedData defines the fallback order.
     */
    private Map<String, String> displayNames = new HashMap<>();

    private Map<String, String> descriptions = new HashMap<>();

    private List<String> categories;

    @Nonnull
    private List<String> dependencies;

    @Nonnull
    private List<String> optionalDependencies;

    private long size;

    private String sha1;

    private Collection<String> flags;

    /**
     * Keeps the nonnull dependency lists non-null when an instance is created without arguments;
     * the localized maps are already initialized at their declarations.
     */
    private PluginDetail() {
        dependencies = new ArrayList<>();
        optionalDependencies = new ArrayList<>();
    }

    public PluginDetail(@Nonnull String id, @Nonnull String version, @Nonnull MavenChannel channel, String app,
            String icon, String teaser, int screenshotCount, String changelog, String migration,
            Map<String, String> displayNames,
            Map<String, String> descriptions, List<String> categories, @Nonnull List<String> dependencies,
            @Nonnull List<String> optionalDependencies, long size, String sha1, Collection<String> flags) {
        // No classifier is passed, so the key is the plain id; ArtifactKey rejects null values and
        // ids or versions containing "..".
        super(id, version, channel);
        this.app = app;
        this.icon = icon;
        this.teaser = teaser;
        this.screenshotCount = screenshotCount;
        this.changelog = changelog;
        this.migration = migration;
        // Maps and lists are stored as given, not copied, so later changes made by the caller show
        // through.
        this.displayNames = displayNames;
        this.descriptions = descriptions;
        this.categories = categories;
        this.dependencies = dependencies;
        this.optionalDependencies = optionalDependencies;
        this.size = size;
        this.sha1 = sha1;
        this.flags = flags;
    }

    @Nonnull
    String getDisplayName(@Nonnull Locale locale) {
        return getLocalizedData(locale, displayNames, getId());
    }

    String getDescription(@Nonnull Locale locale) {
        return getLocalizedData(locale, descriptions, "");
    }

    /**
     * Tries the locale's language, then "en", then the first value the map yields (HashMap order
     * is unspecified), then the default, treating empty strings as missing. For example, locale de
     * with {en: "Store"} gives "Store", and an empty map gives the default.
     */
    static String getLocalizedData(Locale locale, Map<String, String> source, String defaultValue) {
        String result = source.get(locale.getLanguage());
        if (StringFunctions.isEmpty(result)) {
            result = source.get("en");
            if (StringFunctions.isEmpty(result)) {
                if (source.size() > 0) {
                    result = source.values().iterator().next();
                }
                if (StringFunctions.isEmpty(result)) {
                    result = defaultValue;
                }
            }
        }
        return result;
    }

    private static byte @Nullable [] getBytes(@Nullable String data) {
        if (data == null) {
            return null;
        }
        // Standard Base64 decoding; input that is not valid Base64 throws
        // IllegalArgumentException.
        return Base64.getDecoder().decode(data);
    }

    public String getApp() {
        return app;
    }

    public Collection<String> getFlags() {
        return flags;
    }

    public byte @Nullable [] getIcon() {
        return getBytes(icon);
    }

    /**
     * Writes the decoded teaser under "<detail key>-teaser" and only then blanks the field, which
     * getTeaser reads as "stored"; a null or empty teaser is left alone.
     */
    void saveTeaser(StateStorage storage) {
        String teaser = this.teaser;
        if (StringFunctions.isEmpty(teaser)) {
            return;
        }
        storage.write(getStoragePluginDetailKey() + "-teaser", getBytes(teaser));
        this.teaser = "";
    }

    @Nullable
    Supplier<byte[]> getTeaser(StateStorage storage) {
        String teaser = this.teaser;
        if (teaser == null) {
            return null;
        }
        if (teaser.isEmpty()) {
            String key = getStoragePluginDetailKey();
            return () -> storage.read(key + "-teaser", byte[].class);
        }
        return () -> getBytes(teaser);
    }

    int getScreenshotCount() {
        return screenshotCount;
    }

    /**
     * The base key is computed once, and screenshot i is read from "<base>-<i>"; for example,
     * index 2 of id foo without classifier gives "foo-<channel>-2".
     */
    @Nonnull
    protected IntFunction<byte[]> getScreenshots(StateStorage storage) {
        String baseKey = getStoragePluginDetailKey();
        return i -> storage.read(getStorageScreenshotKey(baseKey, i), byte[].class);
    }

    @Nonnull
    static String getStorageScreenshotKey(String base, int i) {
        return base + "-" + i;
    }

    @Nonnull
    String getStorageScreenshotKey(int i) {
        return getStorageScreenshotKey(getStoragePluginDetailKey(), i);
    }

    @Nonnull
    public Function<String, String> getGeneralLogs(StateStorage storage, Locale locale) {
        // Reads the stored release notes of the requested version. When none are stored and this
        // plugin's own version starts with the requested one (e.g. "25.10" for "25.10.198"), the
        // bundled changelog is used instead, and its "general" part is localized.
        return version -> {
            String release = storage.read(getStorageChangelogKey(version), String.class);
            if (StringFunctions.isEmpty(release) && getVersion().startsWith(version)) {
                release = getChangelog();
            }
            return ReleaseNotesUtils.createLocalizedChanges(release, "general", locale.getLanguage());
        };
    }

    @Nonnull
    protected Function<String, String> getChangelogs(StateStorage storage, Locale locale) {
        // Same lookup as getGeneralLogs, but yields the "changes" part.
        return version -> {
            String release = storage.read(getStorageChangelogKey(version), String.class);
            if (StringFunctions.isEmpty(release) && getVersion().startsWith(version)) {
                release = getChangelog();
            }
            return ReleaseNotesUtils.createLocalizedChanges(release, "changes", locale.getLanguage());
        };
    }

    @Nonnull
    protected Function<String, String> getMigrations(StateStorage storage, Locale locale) {
        // Uses the migration key and the bundled migration notes, yielding the "migration" part.
        return version -> {
            String release = storage.read(getStorageMigrationKey(version), String.class);
            if (StringFunctions.isEmpty(release) && getVersion().startsWith(version)) {
                release = getMigration();
            }
            return ReleaseNotesUtils.createLocalizedChanges(release, "migration", locale.getLanguage());
        };
    }

    @Nonnull
    protected Collection<String> getChanges(StateStorage storage) {
        // Versions with stored changelogs are listed under the "-changelog-changes" key; when none
        // are stored, the list holds only this plugin's major.minor version.
        List<String> changes = storage.read(getStorageChangelogKey("changes"), List.class);
        if (changes == null || changes.isEmpty()) {
            changes = List.of(getChangesVersion());
        }
        return changes;
    }

    public final String getChangesVersion() {
        // Major and minor only, e.g. major 25 and minor 10 give "25.10"; this is the value
        // getChanges falls back to.
        return getVersionValue().getMajor() + "." + getVersionValue().getMinor();
    }

    @Nonnull
    String getStorageChangelogKey(String version) {
        // For example, "foo-<channel>-changelog-25.10".
        return getStoragePluginDetailKey() + "-changelog-" + version;
    }

    @Nonnull
    String getStorageMigrationKey(String version) {
        return getStoragePluginDetailKey() + "-migration-" + version;
    }

    @Nonnull
    List<String> getCategories() {
        // Never null: missing categories become an immutable empty list.
        return categories != null ? categories : Collections.emptyList();
    }

    @Nullable
    protected String getChangelog() {
        return changelog;
    }

    @Nullable
    protected String getMigration() {
        return migration;
    }

    @Nonnull
    public Collection<String> getDependencies() {
        // Returns the list held by this object, not a copy.
        return dependencies;
    }

    @Nonnull
    public Collection<String> getOptionalDependencies() {
        return optionalDependencies;
    }

    public long getArtifactSize() {
        return size;
    }

    public String getSha1() {
        return sha1;
    }

}
