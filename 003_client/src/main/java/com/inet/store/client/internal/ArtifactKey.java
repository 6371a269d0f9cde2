package com.inet.store.client.internal;

import com.inet.annotations.JsonData;
import com.inet.error.ErrorCode;
import com.inet.shared.utils.Version;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Key for plugin artifacts containing the id, version and channel
 */
@JsonData
public class ArtifactKey implements Cloneable
{

    @Nonnull
    private String id;

    @Nonnull
    private String version;

    @Nonnull
    private MavenChannel channel;

    /**
     * Parsed lazily from version and kept out of serialization; the cache is never cleared, so
     * version must not change once it has been parsed.
     */
    private transient Version versionValue;

    /**
     * Only for json.
     */
    ArtifactKey()
    {
        super();
    }

    public ArtifactKey( @Nonnull ArtifactKey artifactKey )
    {
        this( artifactKey.getId(), artifactKey.getVersion(), artifactKey.getChannel() );
    }

    /**
     * Create a new key
     *
     * @param id of the plugin
     * @param version of the plugin artifact
     * @param channel of the plugin artifact
     */
    public ArtifactKey( @Nonnull String id, @Nonnull String version, @Nonnull MavenChannel channel )
    {
        this.id = Objects.requireNonNull( id );
        this.version = Objects.requireNonNull( version );
        this.channel = Objects.requireNonNull( channel );

        // Ids and versions containing ".." are rejected, because they are used to build storage
        // keys.
        if( id.contains( ".." ) )
        {
            throw new IllegalArgumentException( id );
        }
        if( version.contains( ".." ) )
        {
            throw new IllegalArgumentException( version );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Summing the three hash codes is consistent with equals(), which compares the same three
        // fields.
        return id.hashCode() + version.hashCode() + channel.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( !( obj instanceof ArtifactKey ) )
            return false;

        ArtifactKey other = (ArtifactKey)obj;
        return id.equals( other.id ) && version.equals( other.version ) && channel.equals( other.channel );
    }

    /**
     * The id of the plugin.
     *
     * @return the id the plugin
     */
    @Nonnull
    public String getId()
    {
        return id;
    }

    /**
     * Get version as string.
     *
     * @return the version
     * @see #getVersionValue()
     */
    @Nonnull
    public String getVersion()
    {
        return version;
    }

    /**
     * Get version as {@link Version} class.
     *
     * @return version
     * @see #getVersion()
     */
    @Nonnull
    public Version getVersionValue()
    {
        if( versionValue == null )
        {
            versionValue = new Version( version );
        }
        return versionValue;
    }

    /**
     * The channel the artifact comes from. Can be Release, Beta, Uploaded.
     *
     * @return the channel the artifact comes from
     */
    @Nonnull
    public MavenChannel getChannel()
    {
        return channel;
    }

    /**
     * Create a same key(with same id/version) but with the given channel.
     * 
     * @param channel of the plugin artifact
     * @return new key
     * @param <T> the type of the same class as this {@link ArtifactKey}
     */
    public <T extends ArtifactKey> T clone( @Nonnull MavenChannel channel )
    {
        try
        {
            // The shallow copy keeps the subclass type and its fields, so the cast to T holds when
            // T matches the runtime class of this key.
            ArtifactKey artifactKey = (ArtifactKey)clone();
            artifactKey.channel = Objects.requireNonNull( channel );
            return (T)artifactKey;
        }
        catch( CloneNotSupportedException e )
        {
            // throwAny rethrows the exception, so the return null below is never reached.
            ErrorCode.throwAny( e );
        }
        return null;
    }

    /**
     * Get the storage key for the plugin details.
     *
     * @return the storage key for the plugin details.
     */
    @Nonnull
    public String getStoragePluginDetailKey()
    {
        // The version is left out, so all versions of one plugin and channel share a single detail
        // entry. Example: "abc-Beta".
        return id + "-" + channel;
    }

    @Override
    public String toString()
    {
        return id + "-" + version + "-" + channel;
    }

}
