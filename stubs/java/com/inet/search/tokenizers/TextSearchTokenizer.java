// Stand-in for the host platform: splits text into lower-case words.
package com.inet.search.tokenizers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TextSearchTokenizer implements SearchTokenizer
{
    /** The shared instance. */
    public static final TextSearchTokenizer DEFAULT = new TextSearchTokenizer();

    /**
     * {@inheritDoc} A word is a run of letters and digits; collections contribute the words of each element.
     */
    @Override
    public @Nonnull List<String> tokenize( @Nullable Object value )
    {
        List<String> terms = new ArrayList<>();
        if( value instanceof Collection )
        {
            for( Object element : (Collection<?>)value )
            {
                addWords( element, terms );
            }
        }
        else
        {
            addWords( value, terms );
        }
        return terms;
    }

    private static void addWords( Object value, List<String> terms )
    {
        if( value == null )
        {
            return;
        }
        String text = value.toString().toLowerCase( Locale.ROOT );
        int start = -1;
        for( int i = 0; i <= text.length(); i++ )
        {
            boolean wordChar = i < text.length() && Character.isLetterOrDigit( text.charAt( i ) );
            if( wordChar && start < 0 )
            {
                start = i;
            }
            else if( !wordChar && start >= 0 )
            {
                terms.add( text.substring( start, i ) );
                start = -1;
            }
        }
    }
}
