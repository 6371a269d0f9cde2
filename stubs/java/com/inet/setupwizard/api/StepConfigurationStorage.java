// Stand-in for the host platform: the configurations of the steps, by step key.
package com.inet.setupwizard.api;

import javax.annotation.Nullable;

public interface StepConfigurationStorage
{
    /**
     * @param key the step key
     * @return the stored configuration or null
     */
    @Nullable
    StepConfiguration get( StepKey key );

    /**
     * @param key the step key
     * @param configuration the configuration to store
     */
    void put( StepKey key, StepConfiguration configuration );
}
