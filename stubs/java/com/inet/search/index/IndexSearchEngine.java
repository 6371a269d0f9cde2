// Stand-in for the host platform: an in-memory inverted index (tag -> term -> entries) with search and suggestions.
package com.inet.search.index;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.GroupSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.tokenizers.TextSearchTokenizer;

/**
 * Build it with {@link #addTag(SearchTag)} and {@link #setData(AbstractSearchDataCache)}; afterwards the searches only
 * read, so a built engine can be shared between threads.
 * @param <T> the entity type
 */
public class IndexSearchEngine<T>
{
    private static final int                              MAX_SUGGESTIONS = 10;

    private final Map<String, SearchTag>                  tags            = new LinkedHashMap<>();

    private final Map<String, TreeMap<String, BitSet>>    index           = new LinkedHashMap<>();

    private final List<T>                                 entries         = new ArrayList<>();

    private AbstractSearchDataCache<T>                    data;

    /**
     * Adds a tag; if data is set already, its values are indexed at once.
     * @param tag the tag
     */
    public void addTag( @Nonnull SearchTag tag )
    {
        tags.put( tag.getName(), tag );
        indexTag( tag );
    }

    /**
     * @param name the tag name
     * @return the tag or null
     */
    public @Nullable SearchTag getTag( @Nonnull String name )
    {
        return tags.get( name );
    }

    /**
     * @return all tags in the order added
     */
    public @Nonnull Collection<SearchTag> getTags()
    {
        return Collections.unmodifiableCollection( tags.values() );
    }

    /**
     * Replaces the indexed entries with those of the cache.
     * @param data the entries
     * @throws IOException if the entries cannot be read
     */
    public void setData( @Nonnull AbstractSearchDataCache<T> data ) throws IOException
    {
        this.data = data;
        entries.clear();
        index.clear();
        try
        {
            for( T entity : data )
            {
                entries.add( entity );
            }
        }
        catch( RuntimeException e )
        {
            throw new IOException( "Reading the search data failed", e );
        }
        for( SearchTag tag : tags.values() )
        {
            indexTag( tag );
        }
    }

    private void indexTag( SearchTag tag )
    {
        TreeMap<String, BitSet> terms = new TreeMap<>();
        index.put( tag.getName(), terms );
        if( data == null )
        {
            return;
        }
        for( int i = 0; i < entries.size(); i++ )
        {
            Map<String, Object> entry = data.getCacheEntry( entries.get( i ) );
            Object value = entry == null ? null : entry.get( tag.getName() );
            for( String term : tag.getTokenizer().tokenize( value ) )
            {
                terms.computeIfAbsent( term, t -> new BitSet() ).set( i );
            }
        }
    }

    /**
     * Returns the entries that match the command, the best ranked first. The rank of an entry is the sum of the
     * weights ({@link SearchTag#getTermMult()}) of the conditions it matches; equal ranks keep the data order.
     * @param command the command
     * @return the matching entries
     */
    public @Nonnull Set<T> simpleSearch( @Nonnull SearchCommand command )
    {
        Map<SearchCondition, BitSet> hits = new LinkedHashMap<>();
        BitSet result = evaluate( command.getSearchExpression(), hits );
        int[] rank = new int[entries.size()];
        for( Map.Entry<SearchCondition, BitSet> hit : hits.entrySet() )
        {
            int weight = tags.get( hit.getKey().getTag() ).getTermMult();
            BitSet matched = hit.getValue();
            for( int i = matched.nextSetBit( 0 ); i >= 0; i = matched.nextSetBit( i + 1 ) )
            {
                rank[i] += weight;
            }
        }
        List<Integer> found = new ArrayList<>();
        for( int i = result.nextSetBit( 0 ); i >= 0; i = result.nextSetBit( i + 1 ) )
        {
            found.add( i );
        }
        found.sort( ( a, b ) -> Integer.compare( rank[b], rank[a] ) );
        Set<T> matches = new LinkedHashSet<>();
        for( int i : found )
        {
            matches.add( entries.get( i ) );
        }
        return matches;
    }

    private BitSet evaluate( SearchExpression expression, Map<SearchCondition, BitSet> hits )
    {
        if( expression instanceof SearchCondition )
        {
            SearchCondition condition = (SearchCondition)expression;
            BitSet matched = evaluate( condition );
            if( tags.containsKey( condition.getTag() ) )
            {
                hits.put( condition, matched );
            }
            return (BitSet)matched.clone();
        }
        if( !(expression instanceof GroupSearchExpression) )
        {
            throw new IllegalArgumentException( "Unknown search expression: " + expression );
        }
        List<SearchExpression> parts = ((GroupSearchExpression)expression).getParts();
        boolean and = expression instanceof AndSearchExpression;
        BitSet result = null;
        for( SearchExpression part : parts )
        {
            BitSet matched = evaluate( part, hits );
            if( result == null )
            {
                result = matched;
            }
            else if( and )
            {
                result.and( matched );
            }
            else
            {
                result.or( matched );
            }
        }
        return result == null ? new BitSet() : result;
    }

    private BitSet evaluate( SearchCondition condition )
    {
        SearchTag tag = tags.get( condition.getTag() );
        BitSet result = new BitSet();
        if( tag == null )
        {
            // an unknown tag has no values, so nothing matches
            return result;
        }
        TreeMap<String, BitSet> terms = index.get( tag.getName() );
        switch( condition.getOperator() )
        {
            case IN:
                Object value = condition.getValue();
                Collection<?> values = value instanceof Collection ? (Collection<?>)value : Collections.singleton( value );
                for( Object element : values )
                {
                    result.or( allTerms( tag.getTokenizer().tokenize( element ), terms, false ) );
                }
                return result;
            case StartsWith:
                List<String> prefixes = tag.getTokenizer().tokenize( condition.getValue() );
                if( prefixes.isEmpty() )
                {
                    // every value starts with the empty text
                    result.set( 0, entries.size() );
                    return result;
                }
                return allTerms( prefixes, terms, true );
            case Equals:
            default:
                return allTerms( tag.getTokenizer().tokenize( condition.getValue() ), terms, false );
        }
    }

    /**
     * The entries that have all the given terms (or terms starting with them).
     */
    private BitSet allTerms( List<String> queryTerms, TreeMap<String, BitSet> terms, boolean prefix )
    {
        BitSet result = null;
        for( String query : queryTerms )
        {
            BitSet matched = new BitSet();
            if( prefix )
            {
                for( BitSet bits : prefixRange( terms, query ).values() )
                {
                    matched.or( bits );
                }
            }
            else
            {
                BitSet bits = terms.get( query );
                if( bits != null )
                {
                    matched.or( bits );
                }
            }
            if( result == null )
            {
                result = matched;
            }
            else
            {
                result.and( matched );
            }
        }
        return result == null ? new BitSet() : result;
    }

    private static SortedMap<String, BitSet> prefixRange( TreeMap<String, BitSet> terms, String prefix )
    {
        return terms.subMap( prefix, true, prefix + Character.MAX_VALUE, false );
    }

    /**
     * Completes the last word of the typed text with the indexed terms that start with it. The terms found in the
     * most entries come first.
     * @param text the typed text
     * @param tagNames the tags to take the terms from; null for all tags with a weight above 0
     * @return the suggestions, at most 10; the value is the text with the last word completed
     */
    public @Nonnull List<SuggestedValue> getSuggestedValues( @Nullable String text, @Nullable Collection<String> tagNames )
    {
        if( text == null )
        {
            return Collections.emptyList();
        }
        List<String> words = TextSearchTokenizer.DEFAULT.tokenize( text );
        if( words.isEmpty() )
        {
            return Collections.emptyList();
        }
        String prefix = words.get( words.size() - 1 );
        String lower = text.toLowerCase( Locale.ROOT );
        if( !lower.endsWith( prefix ) || lower.length() != text.length() )
        {
            // the text ends with a separator, so there is no word to complete
            return Collections.emptyList();
        }
        String head = text.substring( 0, text.length() - prefix.length() );

        Map<String, SuggestedValue> best = new LinkedHashMap<>();
        for( SearchTag tag : tags.values() )
        {
            if( tagNames == null ? tag.getTermMult() <= 0 : !tagNames.contains( tag.getName() ) )
            {
                continue;
            }
            for( Map.Entry<String, BitSet> term : prefixRange( index.get( tag.getName() ), prefix ).entrySet() )
            {
                int count = term.getValue().cardinality();
                SuggestedValue known = best.get( term.getKey() );
                if( known == null || known.getCount() < count )
                {
                    best.put( term.getKey(), new SuggestedValue( head + term.getKey(), tag.getName(), count ) );
                }
            }
        }
        List<SuggestedValue> result = new ArrayList<>( best.values() );
        result.sort( ( a, b ) -> a.getCount() != b.getCount() ? Integer.compare( b.getCount(), a.getCount() ) : a.getValue().compareTo( b.getValue() ) );
        return result.size() > MAX_SUGGESTIONS ? new ArrayList<>( result.subList( 0, MAX_SUGGESTIONS ) ) : result;
    }
}
