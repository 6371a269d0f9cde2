// Stand-in for the host platform: the position of a step in the wizard; lower values run first.
package com.inet.setupwizard.api;

public class SetupStepPriority implements Comparable<SetupStepPriority>
{
    private final int value;

    public SetupStepPriority( int value )
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    @Override
    public int compareTo( SetupStepPriority other )
    {
        return Integer.compare( value, other.value );
    }

    @Override
    public String toString()
    {
        return String.valueOf( value );
    }
}
