// Stand-in for the host platform: collects the warnings and errors the steps report while they execute.
package com.inet.setupwizard.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

public class StepExecutionWarnings
{
    /**
     * The severity of a message.
     */
    public enum Level
    {
        WARN, ERROR
    }

    /**
     * A reported message; the text is built when it is read (in the locale of the reader).
     */
    public static class Warning
    {
        private final Level            level;

        private final Supplier<String> message;

        Warning( Level level, Supplier<String> message )
        {
            this.level = level;
            this.message = message;
        }

        public Level getLevel()
        {
            return level;
        }

        public String getMessage()
        {
            return message.get();
        }
    }

    private static final StepExecutionWarnings INSTANCE = new StepExecutionWarnings();

    private final List<Warning>                warnings = new ArrayList<>();

    /**
     * @return the collector of the wizard
     */
    public static @Nonnull StepExecutionWarnings get()
    {
        return INSTANCE;
    }

    public synchronized void warn( @Nonnull Supplier<String> message )
    {
        warnings.add( new Warning( Level.WARN, message ) );
    }

    public synchronized void error( @Nonnull Supplier<String> message )
    {
        warnings.add( new Warning( Level.ERROR, message ) );
    }

    /**
     * @return the messages reported since the last {@link #clear()}
     */
    public synchronized @Nonnull List<Warning> getWarnings()
    {
        return new ArrayList<>( warnings );
    }

    public synchronized void clear()
    {
        warnings.clear();
    }
}
