// Stand-in for the host platform: a token found in the markdown text.
package com.inet.lib.markdown;

public interface MarkDownToken
{
    MarkDownTokenType getType();

    /**
     * @return the text that the token stands for
     */
    String getReplaceText();
}
