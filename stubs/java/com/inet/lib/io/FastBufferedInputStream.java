// Stand-in for the host platform: a buffered input stream.
package com.inet.lib.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class FastBufferedInputStream extends BufferedInputStream
{
    public FastBufferedInputStream( InputStream in )
    {
        super( in );
    }
}
