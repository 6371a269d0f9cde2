package com.inet.store.client.internal;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.error.ErrorCode;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.shared.utils.Version;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Identifies an artifact by id, optional classifier, version and channel; the classifier is folded
 * into the id for equality, hashing and storage keys.
 */
@JsonData
public class ArtifactKey implements Cloneable {

    static public final String JAR = "jar";

    static public final String PLUGIN = "plugin";

    /**
     * Classifiers starting with one of these characters get a '-' between id and classifier;
     * others are appended directly.
     */
    private static final String LETTER_CLASSIFIER_PREFIX = "abcdefghijklmnopqrstuvwxyz0123456789";

    @Nonnull
    private String id;

    @Nonnull
    private String version;

    @Nonnull
    private MavenChannel channel;

    @JsonExcludeNull
    private String classifier;

    /**
     * Parsed lazily from version and not serialized.
     */
    private transient Version versionValue;

    protected ArtifactKey() {

    }

    public ArtifactKey(@Nonnull ArtifactKey o) {
        this(o.getId(), o.getClassifier(), o.getVersion(), o.getChannel());
    }

    protected ArtifactKey(@Nonnull String id, @Nonnull String version, @Nonnull MavenChannel channel) {
        this.id = Objects.requireNonNull(id);
        this.version = Objects.requireNonNull(version);
        this.channel = Objects.requireNonNull(channel);
        // Ids or versions containing ".." are rejected because both become parts of storage keys.
        if (id.contains("..")) {
            throw new IllegalArgumentException(id);
        }
        if (version.contains("..")) {
            throw new IllegalArgumentException(version);
        }
    }

    protected ArtifactKey(@Nonnull String id, @Nullable String classifier, @Nonnull String version, @Nonnull MavenChannel channel) {
        this(id, version, channel);
        this.classifier = classifier;
    }

    @Override
    public int hashCode() {
        // A key built by the protected no-argument constructor may have null fields before they
        // are filled in; it then hashes to -1 instead of throwing.
        try {
            return getIdWithClassifier().hashCode() + version.hashCode() + channel.hashCode();
        } catch (NullPointerException e) {
            return -1;
        }
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ArtifactKey)) {
            return false;
        }
        ArtifactKey other = (ArtifactKey)obj;
        // The classifiers "jar" and "plugin" are ignored here, so "x" with classifier "jar" equals
        // "x" with no classifier.
        return getIdWithClassifier().equals(other.getIdWithClassifier()) && version.equals(other.version) && channel.equals(other.channel);
    }

    /**
     * Gets the id.
     *
     * @return the id
     * @see #getComparableId()
     */
    @Nonnull
    public String getId() {
        return id;
    }

    /**
     * Gets the comparable id, basically this is the id that is set. Additional the classifier too.
     *
     * @return the comparable id
     * @see #getId()
     */
    @Nonnull
    public String getComparableId() {
        return getIdWithClassifier();
    }

    /**
     * Gets the version.
     *
     * @return the version as string
     */
    @Nonnull
    public String getVersion() {
        return version;
    }

    /**
     * Get the classifier
     *
     * @return the classifier or null
     */
    @Nullable
    public String getClassifier() {
        return classifier;
    }

    /**
     * Gets the version.
     *
     * @return the version as {@link Version}
     */
    @Nonnull
    public Version getVersionValue() {
        Version version = versionValue;
        if (version == null) {
            // Not synchronized; concurrent callers may each parse, and any of the equal results is
            // kept.
            versionValue = version = new Version(this.version);
        }
        return version;
    }

    /**
     * Gets the channel.
     *
     * @return the channel
     */
    @Nonnull
    public MavenChannel getChannel() {
        return channel;
    }

    /**
     * The clone method.
     *
     * @param channel the new channel
     * @param <T> self type
     * @return the cloned
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    public <T extends ArtifactKey> T clone(@Nonnull MavenChannel channel) {
        try {
            // Shallow copy; only the channel is replaced, so the subclass fields are shared with
            // the original.
            ArtifactKey clone = (ArtifactKey)clone();
            clone.channel = Objects.requireNonNull(channel);
            return (T)clone;
        } catch (CloneNotSupportedException e) {
            throw ErrorCode.throwAny(e);
        }
    }

    /**
     * The storage key for detail data.
     *
     * @return the storage key
     */
    @Nonnull
    public String getStoragePluginDetailKey() {
        return getIdWithClassifier() + "-" + channel;
    }

    @Override
    @Nonnull
    public String toString() {
        try {
            // Runs of dashes collapse to one, for example "a-" + "1.0" + "stable" gives
            // "a-1.0-stable".
            return String.join("-", getIdWithClassifier(), version, channel.toString()).replaceAll("-+", "-");
        } catch (NullPointerException e) {
            throw new ClientMessageException("The provided artifcat key is misconfigured.");
        }
    }

    /**
     * The method to get the id with classifier. Classifiers starting with a letter or digit are separated with a '-',
     * the classifiers {@link #JAR} and {@link #PLUGIN} are ignored.
     *
     * @return the combined id
     */
    @Nonnull
    private String getIdWithClassifier() {
        String id = this.id;
        String classifier = this.classifier;
        if (!StringFunctions.isEmpty(classifier)) {
            switch (classifier) {
            case JAR:
            case PLUGIN:
                // ignoring specific letter files
                break;
            default:
                // starts with a letter or digit.
                if (LETTER_CLASSIFIER_PREFIX.indexOf(Character.toLowerCase(classifier.charAt(0))) >= 0) {
                    id += '-';
                }
                id += classifier;
                break;
            }
        }
        return id;
    }

    /**
     * Get a {@link ArtifactKey} through the given parameters.
     *
     * @param id the id as string
     * @param classifier the classifier as string
     * @param version the version of the artifact
     * @param channel the channel as {@link MavenChannel}
     * @return the created ArtifactKey
     */
    @Nonnull
    public static ArtifactKey from(@Nonnull String id, @Nullable String classifier, @Nonnull String version, @Nonnull MavenChannel channel) {
        // Without a classifier the id is split at its first '-': "core-linux-x64" becomes id
        // "core" and classifier "linux-x64".
        if (StringFunctions.isEmpty(classifier)) {
            String[] ss = id.split("-", 2);
            if (ss.length > 1) {
                id = ss[0];
                classifier = ss[1];
            }
        }
        return new ArtifactKey(id, classifier, version, channel);
    }

    /**
     * Create a new {@link ArtifactKey} from existing with a different classifier.
     *
     * @param artifactKey base
     * @param classifier the new classifier
     * @return the new {@link ArtifactKey}
     */
    @Nonnull
    public static ArtifactKey from(@Nonnull ArtifactKey artifactKey, @Nullable String classifier) {
        ArtifactKey key = new ArtifactKey(artifactKey);
        // An empty or null classifier keeps the classifier copied from the base key.
        if (!StringFunctions.isEmpty(classifier)) {
            key.classifier = classifier;
        }
        return key;
    }
}
