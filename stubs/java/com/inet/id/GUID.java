// Stand-in for the host platform: a globally unique id given by its string form.
package com.inet.id;

import java.util.Objects;

public final class GUID
{
    private final String value;

    private GUID( String value )
    {
        this.value = Objects.requireNonNull( value );
    }

    public static GUID valueOf( String value )
    {
        return new GUID( value );
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof GUID && value.equals( ((GUID)obj).value );
    }

    @Override
    public int hashCode()
    {
        return value.hashCode();
    }

    @Override
    public String toString()
    {
        return value;
    }
}
