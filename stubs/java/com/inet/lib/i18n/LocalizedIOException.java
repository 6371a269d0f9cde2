// Stand-in for the host platform: an IOException whose message is built on demand (in the current locale).
package com.inet.lib.i18n;

import java.io.IOException;
import java.util.function.Supplier;

public class LocalizedIOException extends IOException
{
    private final transient Supplier<String> message;

    public LocalizedIOException( Supplier<String> message, Throwable cause )
    {
        super( cause );
        this.message = message;
    }

    @Override
    public String getMessage()
    {
        return message.get();
    }
}
