// Stand-in for the host platform: HTML names used when writing documents.
package com.inet.html.css;

import java.util.Locale;

public final class HTML
{
    private HTML()
    {
    }

    /**
     * Tags the writer can create on its own.
     */
    public enum Tag
    {
        SPAN;

        /**
         * @return the tag name as written in HTML
         */
        @Override
        public String toString()
        {
            return name().toLowerCase( Locale.ROOT );
        }
    }
}
