// Stand-in for the host platform: one completion of the typed search text, found in the index.
package com.inet.search;

import javax.annotation.Nonnull;

public class SuggestedValue
{
    private final String value;

    private final String tag;

    private final int    count;

    /**
     * @param value the completed search text
     * @param tag the name of the tag the completed term was found in
     * @param count the number of entries with this term
     */
    public SuggestedValue( @Nonnull String value, @Nonnull String tag, int count )
    {
        this.value = value;
        this.tag = tag;
        this.count = count;
    }

    public @Nonnull String getValue()
    {
        return value;
    }

    public @Nonnull String getTag()
    {
        return tag;
    }

    public int getCount()
    {
        return count;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
