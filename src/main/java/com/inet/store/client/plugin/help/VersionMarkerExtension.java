package com.inet.store.client.plugin.help;

import com.inet.lib.json.FastStringReader;
import com.inet.lib.markdown.MarkDownExtension;
import com.inet.lib.markdown.MarkDownToken;
import com.inet.lib.markdown.MarkDownTokenType;
import com.inet.lib.markdown.TextMarkDownToken;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Markdown extension which handles the version marker, a line written in square brackets.
 */
public class VersionMarkerExtension implements MarkDownExtension {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean read(int ca, FastStringReader reader, Consumer<MarkDownToken> tokens, boolean insideHyperlink)
    {
        if (ca == '[')
        {
            // All markers happen at the begin of a line
            int pos = reader.getIndexPosition();
            // At position 0 or 1, the bracket is at the start of the input, so no line-break check
            // is needed.
            if (pos > 1)
            {
                // The beginning is after a linebreak
                reader.back();
                reader.back();
                int prev = reader.read();
                reader.read();
                if (prev != '\n')
                {
                    return false;
                }
            }
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1)
            {
                // The marker ends at the first ']'. A ']' inside the marker text is therefore not
                // possible.
                if (c == ']') {
                    // The end is the bracket
                    int next = reader.read();
                    // The ']' must be followed by a line end or the end of input. For example,
                    // "[1.2]\n" is a marker, but "[link](x)" is not.
                    if (next == '\n' || next == -1)
                    {
                        // The line break is pushed back so the normal markdown handling still sees
                        // it.
                        reader.back();
                        tokens.accept(new TextMarkDownToken(sb.toString(), MarkDownTokenType.Extension1));
                        return true;
                    }
                    // The end is not the expected format.
                    reader.setIndexPosition(pos);
                    return false;
                }
                sb.append((char)c);
            }
            // we have found no end marker
            reader.setIndexPosition(pos);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean format(@Nonnull MarkDownToken token, @Nonnull StringBuilder sb)
    {
        if (token.getType() == MarkDownTokenType.Extension1)
        {
            // The marker text is appended as is, without HTML escaping.
            sb.append("<span class=\"versionmarker\">");
            sb.append(token.getReplaceText());
            sb.append("</span>");
            return true;
        }
        return false;
    }

}
