// Stand-in for the host platform: string helpers.
package com.inet.lib.util;

public class StringFunctions
{
    public static boolean isEmpty( String str )
    {
        return str == null || str.isEmpty();
    }

    /**
     * Encodes the characters that are special in HTML.
     * @param str the text
     * @param lineBreaks true to turn line breaks into {@code <br>}
     * @return the HTML text
     */
    public static String encodeHTML( String str, boolean lineBreaks )
    {
        if( str == null )
        {
            return null;
        }
        StringBuilder sb = new StringBuilder( str.length() + 16 );
        for( int i = 0; i < str.length(); i++ )
        {
            char c = str.charAt( i );
            switch( c )
            {
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '"':
                    sb.append( "&quot;" );
                    break;
                case '\'':
                    sb.append( "&#39;" );
                    break;
                case '\n':
                    sb.append( lineBreaks ? "<br>" : "\n" );
                    break;
                default:
                    sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * @param th an error
     * @return the message of the error, or of its cause if the error only wraps it, or the class name if there is no
     *         message
     */
    public static String getUserFriendlyErrorMessage( Throwable th )
    {
        Throwable current = th;
        while( current.getCause() != null && current.getCause() != current )
        {
            String msg = current.getLocalizedMessage();
            if( msg != null && !msg.isEmpty() && !msg.equals( current.getCause().toString() ) )
            {
                break;
            }
            current = current.getCause();
        }
        String msg = current.getLocalizedMessage();
        if( msg == null || msg.isEmpty() )
        {
            return current.getClass().getSimpleName();
        }
        return msg;
    }
}
