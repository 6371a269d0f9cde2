package com.inet.store.client.setup;

import com.inet.annotations.JsonData;
import com.inet.setupwizard.api.StepConfiguration;

/**
 * The steps configuration.
 */
@JsonData
public class UpdatePluginSetupStepConfig extends StepConfiguration {

    private boolean canConnectToStore = false;

    private boolean firstInvocation;

    /**
     * The private constructor leaves firstInvocation false, so only configurations built through
     * the public constructor report a first invocation.
     */
    private UpdatePluginSetupStepConfig() {
        super();
    }

    /**
     * @param canConnectToStore true, if we can connect to a Store
     */
    public UpdatePluginSetupStepConfig(boolean canConnectToStore) {
        super();
        this.canConnectToStore = canConnectToStore;
        this.firstInvocation = true;
    }

    /**
     * @return true if this configuration was created by the public constructor
     */
    public boolean isFirstInvocation() {
        return firstInvocation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only canConnectToStore feeds the hash; 1231 and 1237 are the values Boolean.hashCode
        // uses, giving 31 * 1 + 1231 = 1262 for true and 1268 for false.
        result = prime * result + (canConnectToStore ? 1231 : 1237);
        return result;
    }

}
