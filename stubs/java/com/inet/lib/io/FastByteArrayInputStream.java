// Stand-in for the host platform: an input stream over a byte array.
package com.inet.lib.io;

import java.io.ByteArrayInputStream;

public class FastByteArrayInputStream extends ByteArrayInputStream
{
    public FastByteArrayInputStream( byte[] buf )
    {
        super( buf );
    }
}
