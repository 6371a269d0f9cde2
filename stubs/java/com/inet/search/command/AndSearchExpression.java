// Stand-in for the host platform: matches the entries that match all of its parts.
package com.inet.search.command;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class AndSearchExpression implements SearchExpression
{
    private final List<SearchExpression> parts = new ArrayList<>();

    public void add( @Nonnull SearchExpression part )
    {
        parts.add( part );
    }

    public boolean isEmpty()
    {
        return parts.isEmpty();
    }

    public @Nonnull List<SearchExpression> getParts()
    {
        return parts;
    }

    @Override
    public String toString()
    {
        return "AND" + parts;
    }
}
