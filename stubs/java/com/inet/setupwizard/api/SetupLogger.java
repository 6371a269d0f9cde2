// Stand-in for the host platform: the logger of the setup wizard, the host's logger named "setup".
package com.inet.setupwizard.api;

import com.inet.logging.Logger;

public final class SetupLogger extends Logger
{
    /** The logger for the setup steps. */
    public static final SetupLogger LOGGER = new SetupLogger();

    private SetupLogger()
    {
        super( "setup" );
    }
}
