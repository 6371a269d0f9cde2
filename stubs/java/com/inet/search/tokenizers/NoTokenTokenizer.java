// Stand-in for the host platform: keeps the whole value as one lower-case term.
package com.inet.search.tokenizers;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NoTokenTokenizer implements SearchTokenizer
{
    @Override
    public @Nonnull List<String> tokenize( @Nullable Object value )
    {
        if( value == null )
        {
            return Collections.emptyList();
        }
        String term = value.toString().toLowerCase( Locale.ROOT );
        return term.isEmpty() ? Collections.emptyList() : Collections.singletonList( term );
    }
}
