// Stand-in for the host platform: a reader over a string that can step back and jump to a position.
package com.inet.lib.json;

public class FastStringReader
{
    private final String str;

    private int pos;

    public FastStringReader( String str )
    {
        this.str = str;
    }

    /**
     * Reads the next char. At the end it returns -1, and it still moves on, so a following {@link #back()} returns to
     * the end position.
     * @return the char or -1
     */
    public int read()
    {
        int index = pos++;
        return index < str.length() ? str.charAt( index ) : -1;
    }

    /**
     * Steps back by one char.
     */
    public void back()
    {
        if( pos > 0 )
        {
            pos--;
        }
    }

    /**
     * @return the index of the next char to read
     */
    public int getIndexPosition()
    {
        return pos;
    }

    public void setIndexPosition( int pos )
    {
        this.pos = pos;
    }
}
