// Stand-in for the host platform: rethrows any throwable unchecked.
package com.inet.error;

public class ErrorCode
{
    /**
     * Throws the given throwable without wrapping, also a checked one. Declared with a return value so callers can
     * write {@code throw ErrorCode.throwAny( e );}.
     * @param th the throwable
     * @return never returns
     */
    public static RuntimeException throwAny( Throwable th )
    {
        ErrorCode.<RuntimeException> sneakyThrow( th );
        return null;
    }

    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> void sneakyThrow( Throwable th ) throws T
    {
        throw (T)th;
    }
}
