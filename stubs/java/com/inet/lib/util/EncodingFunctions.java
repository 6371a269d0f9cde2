// Stand-in for the host platform: hex encoding.
package com.inet.lib.util;

public class EncodingFunctions
{
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * @param data the bytes
     * @param length how many bytes from the start to encode
     * @return lower case hex digits, two per byte
     */
    public static String toHexString( byte[] data, int length )
    {
        char[] chars = new char[length * 2];
        for( int i = 0; i < length; i++ )
        {
            chars[2 * i] = HEX[(data[i] >> 4) & 0xF];
            chars[2 * i + 1] = HEX[data[i] & 0xF];
        }
        return new String( chars );
    }
}
