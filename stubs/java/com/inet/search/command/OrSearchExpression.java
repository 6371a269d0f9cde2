// Stand-in for the host platform: matches the entries that match any of its parts.
package com.inet.search.command;

public class OrSearchExpression extends GroupSearchExpression
{
    @Override
    public String toString()
    {
        return "OR" + getParts();
    }
}
