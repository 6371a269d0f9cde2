// Stand-in for the host platform: matches the entries that match all of its parts.
package com.inet.search.command;

public class AndSearchExpression extends GroupSearchExpression
{
    @Override
    public String toString()
    {
        return "AND" + getParts();
    }
}
