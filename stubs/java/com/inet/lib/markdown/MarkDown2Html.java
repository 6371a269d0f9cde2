// Stand-in for the host platform: markdown to HTML with commonmark; extensions first take their tokens from the text.
package com.inet.lib.markdown;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.commonmark.node.Link;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import com.inet.lib.json.FastStringReader;
import com.inet.lib.util.StringFunctions;

public class MarkDown2Html
{
    /** Marks the place of an extension token in the text given to commonmark: start, token index, end. */
    private static final char PLACEHOLDER_START = '\uE000';

    private static final char PLACEHOLDER_END = '\uE001';

    private static final Pattern PLACEHOLDER = Pattern.compile( PLACEHOLDER_START + "(\\d+)" + PLACEHOLDER_END );

    private static final Pattern AUTOLINK = Pattern.compile( "<(?:[A-Za-z][A-Za-z0-9+.\\-]{1,31}:[^<>\\s]*|[^<>\\s@]+@[^<>\\s]+)>" );

    private boolean hardbreak;

    private boolean blankTarget;

    private final List<MarkDownExtension> extensions = new ArrayList<>();

    /**
     * @param hardbreak true to turn each line break inside a paragraph into {@code <br>}
     * @return this
     */
    public MarkDown2Html hardbreak( boolean hardbreak )
    {
        this.hardbreak = hardbreak;
        return this;
    }

    /**
     * @param blankTarget true to open links in a new window
     * @return this
     */
    public MarkDown2Html blankTarget( boolean blankTarget )
    {
        this.blankTarget = blankTarget;
        return this;
    }

    public MarkDown2Html extension( MarkDownExtension extension )
    {
        extensions.add( extension );
        return this;
    }

    /**
     * @param markdown the markdown text
     * @return the HTML; empty for null
     */
    public String convert( String markdown )
    {
        if( markdown == null )
        {
            return "";
        }
        List<MarkDownToken> tokens = new ArrayList<>();
        if( !extensions.isEmpty() )
        {
            markdown = readExtensionTokens( markdown, tokens );
        }
        HtmlRenderer.Builder renderer = HtmlRenderer.builder();
        if( hardbreak )
        {
            renderer.softbreak( "<br />\n" );
        }
        if( blankTarget )
        {
            renderer.attributeProviderFactory( context -> ( node, tagName, attributes ) -> {
                if( node instanceof Link )
                {
                    attributes.put( "target", "_blank" );
                }
            } );
        }
        String html = renderer.build().render( Parser.builder().build().parse( markdown ) );
        if( tokens.isEmpty() )
        {
            return html;
        }
        Matcher matcher = PLACEHOLDER.matcher( html );
        StringBuilder result = new StringBuilder( html.length() );
        int last = 0;
        while( matcher.find() )
        {
            result.append( html, last, matcher.start() );
            formatToken( tokens.get( Integer.parseInt( matcher.group( 1 ) ) ), result );
            last = matcher.end();
        }
        return result.append( html, last, html.length() ).toString();
    }

    private void formatToken( MarkDownToken token, StringBuilder sb )
    {
        for( MarkDownExtension extension : extensions )
        {
            if( extension.format( token, sb ) )
            {
                return;
            }
        }
        sb.append( StringFunctions.encodeHTML( token.getReplaceText(), false ) );
    }

    /**
     * Offers each char outside of code, link targets and autolinks to the extensions. The text that an extension takes
     * is replaced by placeholders for its tokens, which commonmark passes on as plain text.
     * @param markdown the markdown text
     * @param tokens receives the tokens; a placeholder holds the index in this list
     * @return the markdown text with placeholders
     */
    private String readExtensionTokens( String markdown, List<MarkDownToken> tokens )
    {
        FastStringReader reader = new FastStringReader( markdown );
        StringBuilder out = new StringBuilder( markdown.length() );
        String fence = null;
        int linkDepth = 0;
        List<MarkDownToken> found = new ArrayList<>();
        for( int c; (c = reader.read()) != -1; )
        {
            int start = reader.getIndexPosition() - 1;
            if( start == 0 || markdown.charAt( start - 1 ) == '\n' )
            {
                // fenced code blocks are copied as they are
                int lineEnd = markdown.indexOf( '\n', start );
                lineEnd = lineEnd < 0 ? markdown.length() : lineEnd + 1;
                String line = markdown.substring( start, lineEnd );
                String marker = fenceMarker( line );
                if( fence == null && marker != null )
                {
                    fence = marker;
                }
                else if( fence != null && marker != null && marker.charAt( 0 ) == fence.charAt( 0 ) && marker.length() >= fence.length()
                    && line.trim().length() == marker.length() )
                {
                    fence = null;
                }
                else if( fence == null )
                {
                    lineEnd = -1;
                }
                if( lineEnd >= 0 )
                {
                    out.append( line );
                    reader.setIndexPosition( lineEnd );
                    continue;
                }
            }
            int verbatimEnd = -1;
            if( c == '\\' )
            {
                verbatimEnd = Math.min( start + 2, markdown.length() );
            }
            else if( c == '`' )
            {
                int run = runLength( markdown, start, '`' );
                int close = findBacktickRun( markdown, start + run, run );
                verbatimEnd = close < 0 ? start + run : close + run;
            }
            else if( c == '<' )
            {
                Matcher matcher = AUTOLINK.matcher( markdown ).region( start, markdown.length() );
                if( matcher.lookingAt() )
                {
                    verbatimEnd = matcher.end();
                }
            }
            else if( c == ']' && linkDepth > 0 && start + 1 < markdown.length() && markdown.charAt( start + 1 ) == '(' )
            {
                linkDepth--;
                verbatimEnd = linkTargetEnd( markdown, start + 2 );
            }
            if( verbatimEnd >= 0 )
            {
                out.append( markdown, start, verbatimEnd );
                reader.setIndexPosition( verbatimEnd );
                continue;
            }

            boolean taken = false;
            for( MarkDownExtension extension : extensions )
            {
                found.clear();
                if( extension.read( c, reader, found::add, linkDepth > 0 ) )
                {
                    taken = true;
                    break;
                }
                reader.setIndexPosition( start + 1 );
            }
            if( taken )
            {
                for( MarkDownToken token : found )
                {
                    out.append( PLACEHOLDER_START ).append( tokens.size() ).append( PLACEHOLDER_END );
                    tokens.add( token );
                }
                continue;
            }
            if( c == '[' )
            {
                linkDepth++;
            }
            else if( c == ']' && linkDepth > 0 )
            {
                linkDepth--;
            }
            out.append( (char)c );
        }
        return out.toString();
    }

    /**
     * @param line a line
     * @return the run of backticks or tildes that opens or closes a fenced code block in this line, or null
     */
    private static String fenceMarker( String line )
    {
        int i = 0;
        while( i < 3 && i < line.length() && line.charAt( i ) == ' ' )
        {
            i++;
        }
        if( i >= line.length() || (line.charAt( i ) != '`' && line.charAt( i ) != '~') )
        {
            return null;
        }
        int run = runLength( line, i, line.charAt( i ) );
        return run >= 3 ? line.substring( i, i + run ) : null;
    }

    private static int runLength( String str, int start, char c )
    {
        int end = start;
        while( end < str.length() && str.charAt( end ) == c )
        {
            end++;
        }
        return end - start;
    }

    /**
     * @return the start of the next run of exactly {@code length} backticks, or -1
     */
    private static int findBacktickRun( String str, int from, int length )
    {
        for( int i = str.indexOf( '`', from ); i >= 0; )
        {
            int run = runLength( str, i, '`' );
            if( run == length )
            {
                return i;
            }
            i = str.indexOf( '`', i + run );
        }
        return -1;
    }

    /**
     * @return the index behind the ')' that ends the link target starting at {@code from}
     */
    private static int linkTargetEnd( String str, int from )
    {
        int depth = 1;
        for( int i = from; i < str.length(); i++ )
        {
            char c = str.charAt( i );
            if( c == '\\' )
            {
                i++;
            }
            else if( c == '(' )
            {
                depth++;
            }
            else if( c == ')' && --depth == 0 )
            {
                return i + 1;
            }
            else if( c == '\n' && i + 1 < str.length() && str.charAt( i + 1 ) == '\n' )
            {
                return i;
            }
        }
        return str.length();
    }
}
