// Stand-in for the host platform: the unique name of a setup step.
package com.inet.setupwizard.api;

import javax.annotation.Nonnull;

public final class StepKey
{
    private final String name;

    public StepKey( @Nonnull String name )
    {
        this.name = name;
    }

    public @Nonnull String getName()
    {
        return name;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof StepKey && ((StepKey)obj).name.equals( name );
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public String toString()
    {
        return name;
    }
}
