// Stand-in for the host platform: a searchable key of the index with its tokenizer and ranking weight.
package com.inet.search;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.search.tokenizers.SearchTokenizer;

public class SearchTag
{
    private final String           name;

    private final SearchTokenizer  tokenizer;

    private final int              termMult;

    private final Supplier<String> displayName;

    /**
     * A tag without a display name: it is used for filtering only and not offered to the user.
     * @param name the key of the value in the cache entries
     * @param tokenizer splits the values into index terms
     * @param termMult the ranking weight of a hit in this tag
     */
    public SearchTag( @Nonnull String name, @Nonnull SearchTokenizer tokenizer, int termMult )
    {
        this( name, tokenizer, termMult, null );
    }

    /**
     * @param name the key of the value in the cache entries
     * @param tokenizer splits the values into index terms
     * @param termMult the ranking weight of a hit in this tag
     * @param displayName the localized name of the tag, null if the tag is not searched by free text
     */
    public SearchTag( @Nonnull String name, @Nonnull SearchTokenizer tokenizer, int termMult, @Nullable Supplier<String> displayName )
    {
        this.name = name;
        this.tokenizer = tokenizer;
        this.termMult = termMult;
        this.displayName = displayName;
    }

    public @Nonnull String getName()
    {
        return name;
    }

    public @Nonnull SearchTokenizer getTokenizer()
    {
        return tokenizer;
    }

    public int getTermMult()
    {
        return termMult;
    }

    /**
     * @return the localized name or null if the tag has none
     */
    public @Nullable String getDisplayName()
    {
        return displayName == null ? null : displayName.get();
    }
}
