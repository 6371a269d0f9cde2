// Stand-in for the host platform: a markdown token that carries a text.
package com.inet.lib.markdown;

public class TextMarkDownToken implements MarkDownToken
{
    private final String text;

    private final MarkDownTokenType type;

    public TextMarkDownToken( String text, MarkDownTokenType type )
    {
        this.text = text;
        this.type = type;
    }

    @Override
    public MarkDownTokenType getType()
    {
        return type;
    }

    @Override
    public String getReplaceText()
    {
        return text;
    }
}
