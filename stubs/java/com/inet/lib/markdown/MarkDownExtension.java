// Stand-in for the host platform: a hook that reads its own tokens from the markdown text and writes their HTML.
package com.inet.lib.markdown;

import java.util.function.Consumer;

import com.inet.lib.json.FastStringReader;

public interface MarkDownExtension
{
    /**
     * Called for each char of the markdown text outside of code.
     * @param ca the char just read; the reader stands behind it
     * @param reader the reader over the whole markdown text
     * @param tokens takes the tokens the extension found
     * @param insideHyperlink true inside the text of a link
     * @return true if the extension took the char and all it read after it; false to leave the text unchanged
     */
    boolean read( int ca, FastStringReader reader, Consumer<MarkDownToken> tokens, boolean insideHyperlink );

    /**
     * @param token a token
     * @param sb the HTML output
     * @return true if the extension wrote the HTML of the token
     */
    boolean format( MarkDownToken token, StringBuilder sb );
}
