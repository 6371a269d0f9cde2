// Stand-in for the host platform: turns text typed by a user into a search command.
package com.inet.search.command;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;

/**
 * Each whitespace separated word of the text must match. A word {@code tag:value} with a known tag searches that tag
 * only; any other word must start a term in one of the tags that have a display name.
 */
public class TextSearchCommandBuilder
{
    private final IndexSearchEngine<?> engine;

    private final String               text;

    /**
     * @param engine the engine with the tags to search
     * @param text the typed text
     */
    public TextSearchCommandBuilder( @Nonnull IndexSearchEngine<?> engine, @Nonnull String text )
    {
        this.engine = engine;
        this.text = text;
    }

    /**
     * @return the command for the text
     */
    public @Nonnull SearchCommand build()
    {
        List<SearchTag> freeTextTags = new ArrayList<>();
        for( SearchTag tag : engine.getTags() )
        {
            if( tag.getDisplayName() != null )
            {
                freeTextTags.add( tag );
            }
        }
        SearchCommand command = new SearchCommand();
        for( String word : text.trim().split( "\\s+" ) )
        {
            if( word.isEmpty() )
            {
                continue;
            }
            int colon = word.indexOf( ':' );
            if( colon > 0 && engine.getTag( word.substring( 0, colon ) ) != null )
            {
                command.getSearchExpression().add( new SearchCondition( word.substring( 0, colon ), SearchTermOperator.StartsWith, word.substring( colon + 1 ) ) );
                continue;
            }
            OrSearchExpression anyTag = new OrSearchExpression();
            for( SearchTag tag : freeTextTags )
            {
                anyTag.add( new SearchCondition( tag.getName(), SearchTermOperator.StartsWith, word ) );
            }
            command.getSearchExpression().add( anyTag );
        }
        return command;
    }
}
