// Stand-in for the host platform: the progress (0-100) of an executing step with a lazily built message.
package com.inet.setupwizard.api;

import java.util.function.Supplier;

public class StepExecutionProgressInfo
{
    private final int              progress;

    private final Supplier<String> message;

    /**
     * @param progress the progress in percent
     * @param message builds the message when it is shown
     */
    public StepExecutionProgressInfo( int progress, Supplier<String> message )
    {
        this.progress = progress;
        this.message = message;
    }

    public int getProgress()
    {
        return progress;
    }

    public String getMessage()
    {
        return message.get();
    }
}
