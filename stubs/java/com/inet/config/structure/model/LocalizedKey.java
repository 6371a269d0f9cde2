// Stand-in for the host platform: a key with a display name for the user.
package com.inet.config.structure.model;

public class LocalizedKey
{
    private String key;

    private String displayName;

    public LocalizedKey( String key, String displayName )
    {
        this.key = key;
        this.displayName = displayName;
    }

    public String getKey()
    {
        return key;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
