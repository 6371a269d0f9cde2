// Stand-in for the host platform: the parts of an AND or OR group of a search command.
package com.inet.search.command;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public abstract class GroupSearchExpression implements SearchExpression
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
}
