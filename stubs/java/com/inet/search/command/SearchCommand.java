// Stand-in for the host platform: a search request, the AND of its conditions.
package com.inet.search.command;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.search.command.SearchCondition.SearchTermOperator;

public class SearchCommand
{
    private final AndSearchExpression expression = new AndSearchExpression();

    /**
     * An empty command; conditions are added to {@link #getSearchExpression()}.
     */
    public SearchCommand()
    {
    }

    /**
     * A command with one condition.
     * @param tag the name of the tag
     * @param operator the comparison
     * @param value the value to compare
     */
    public SearchCommand( @Nonnull String tag, @Nonnull SearchTermOperator operator, @Nullable Object value )
    {
        expression.add( new SearchCondition( tag, operator, value ) );
    }

    public @Nonnull AndSearchExpression getSearchExpression()
    {
        return expression;
    }

    @Override
    public String toString()
    {
        return expression.toString();
    }
}
