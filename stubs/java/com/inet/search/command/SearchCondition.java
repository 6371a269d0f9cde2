// Stand-in for the host platform: compares the terms of one tag with a value.
package com.inet.search.command;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SearchCondition implements SearchExpression
{
    /**
     * How the (tokenized) value is compared with the indexed terms.
     */
    public enum SearchTermOperator
    {
        /** every term of the value is a term of the entry */
        Equals,
        /** every term of the value is the start of a term of the entry; "" matches all entries */
        StartsWith,
        /** the value is a collection; one of its elements equals a term of the entry */
        IN
    }

    private final String             tag;

    private final SearchTermOperator operator;

    private final Object             value;

    /**
     * @param tag the name of the tag
     * @param operator the comparison
     * @param value a String, or a Collection for {@link SearchTermOperator#IN}
     */
    public SearchCondition( @Nonnull String tag, @Nonnull SearchTermOperator operator, @Nullable Object value )
    {
        this.tag = tag;
        this.operator = operator;
        this.value = value;
    }

    public @Nonnull String getTag()
    {
        return tag;
    }

    public @Nonnull SearchTermOperator getOperator()
    {
        return operator;
    }

    public @Nullable Object getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return tag + ' ' + operator + ' ' + value;
    }
}
