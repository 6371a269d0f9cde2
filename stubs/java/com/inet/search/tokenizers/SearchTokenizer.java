// Stand-in for the host platform: turns a tag value into the normalized terms of the index.
package com.inet.search.tokenizers;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface SearchTokenizer
{
    /**
     * Returns the terms for a value; indexed values and searched values run through the same tokenizer.
     * @param value the value, may be null
     * @return the terms in lower case, never null
     */
    @Nonnull
    List<String> tokenize( @Nullable Object value );
}
