// Stand-in for the host platform: each element of a collection value is one whole lower-case term.
package com.inet.search.tokenizers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CollectionSearchTokenizer implements SearchTokenizer
{
    private final NoTokenTokenizer single = new NoTokenTokenizer();

    /**
     * {@inheritDoc} A single value (e.g. a searched value) gives one term.
     */
    @Override
    public @Nonnull List<String> tokenize( @Nullable Object value )
    {
        if( !(value instanceof Collection) )
        {
            return single.tokenize( value );
        }
        Collection<?> values = (Collection<?>)value;
        if( values.isEmpty() )
        {
            return Collections.emptyList();
        }
        List<String> terms = new ArrayList<>();
        for( Object element : values )
        {
            terms.addAll( single.tokenize( element ) );
        }
        return terms;
    }
}
