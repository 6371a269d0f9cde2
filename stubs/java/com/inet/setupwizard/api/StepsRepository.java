// Stand-in for the host platform: the steps known to the wizard.
package com.inet.setupwizard.api;

import java.util.List;

public interface StepsRepository
{
    /**
     * @return the steps, ordered by priority
     */
    List<SetupStep<?>> getSteps();
}
