package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

/**
 * Describes a dependency of a plugin.
 */
@JsonData
public class DependencyDescription extends LocalizedKey
{
    private boolean faulty;

    private boolean installable;

    private boolean disabled;

    /**
     * Creates a new instance of this data object.
     *
     * @param id id of this dependency
     * @param displayName displayable name of this dependency
     * @param faulty true if this dependency is faulty
     * @param disabled true if this dependency is disabled
     * @param installable true if this dependency can be installed
     */
    public DependencyDescription( String id, String displayName, boolean faulty, boolean disabled, boolean installable )
    {
        // The id and display name are stored by LocalizedKey.
        super( id, displayName );
        this.faulty = faulty;
        this.disabled = disabled;
        this.installable = installable;
    }

}
