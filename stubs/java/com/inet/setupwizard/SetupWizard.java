// Stand-in for the host platform: the setup wizard as it runs when the host starts, without a user: it runs the registered setup steps that have pending tasks and then records the versions of the loaded plug-ins as migrated.
package com.inet.setupwizard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepProblems;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;

public class SetupWizard
{
    /**
     * Host side: runs the registered SetupSteps in the order of their priority. Each step is asked whether it has pending
     * tasks; if so it gets its configuration, is executed with a progress listener that logs to the SetupLogger, and the
     * warnings it reports are logged. If no step failed, the versions of the loaded plug-ins are recorded as migrated
     * (SetupStep.setLastMigratedVersion). The warnings of the run stay in StepExecutionWarnings until the next run.
     * @param spm the plug-in manager of the host
     * @return true if an executed step requires a restart of the server
     */
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public static boolean run( @Nonnull ServerPluginManager spm )
    {
        List<SetupStep<?>> steps = new ArrayList<>( (List)spm.get( SetupStep.class ) );
        steps.sort( Comparator.comparing( SetupStep::getPriority ) );
        StepsRepository repository = () -> Collections.unmodifiableList( steps );
        Storage storage = new Storage();
        StepExecutionWarnings.get().clear();

        boolean restart = false;
        boolean failed = false;
        for( SetupStep step : steps )
        {
            if( !step.hasPendingTasks() )
            {
                SetupLogger.LOGGER.debug( "[SetupWizard] nothing to do: " + step.stepKey() );
                continue;
            }
            StepKey key = step.stepKey();
            StepConfiguration configuration = step.updateConfiguration( storage, repository, storage.get( key ), key );
            storage.put( key, configuration );
            // a wizard page would show these to the user; without a user the configuration is taken as it is
            SetupStepProblems problems = step.findProblemsWithConfig( configuration );
            if( problems.hasErrors() )
            {
                SetupLogger.LOGGER.info( "[SetupWizard] " + key + " configuration taken without a user: " + problems.getErrors() );
            }
            String name = step.getStepDisplayName();
            SetupLogger.LOGGER.info( "[SetupWizard] " + name + ": " + step.getExecutionInfoMessage( configuration ).getMessage() );
            step.setStepExecutionProgressListener( info -> SetupLogger.LOGGER.info( "[SetupWizard] " + name + " " + info.getProgress() + "%: "
                + info.getMessage() ) );
            try
            {
                step.execute( configuration, Collections.emptyMap() );
            }
            catch( StepExecutionException | RuntimeException e )
            {
                SetupLogger.LOGGER.error( e );
                failed = true;
                break;
            }
            restart |= step.doesRequireToRestartServerAfterExecution( configuration );
        }
        for( StepExecutionWarnings.Warning warning : StepExecutionWarnings.get().getWarnings() )
        {
            SetupLogger.LOGGER.warn( "[SetupWizard] " + warning.getLevel() + ": " + warning.getMessage() );
        }

        if( !failed )
        {
            try
            {
                for( String pluginId : spm.getLoadedPlugins() )
                {
                    SetupStep.setLastMigratedVersion( pluginId, spm.getPluginDescription( pluginId ).getVersion() );
                }
            }
            catch( IOException e )
            {
                SetupLogger.LOGGER.error( e );
            }
        }
        if( restart )
        {
            SetupLogger.LOGGER.info( "[SetupWizard] the server must be restarted to load the changed plug-ins" );
        }
        return restart;
    }

    /**
     * The configurations of the steps during one run.
     */
    private static class Storage implements StepConfigurationStorage
    {
        private final Map<StepKey, StepConfiguration> configurations = new HashMap<>();

        @Override
        public StepConfiguration get( StepKey key )
        {
            return configurations.get( key );
        }

        @Override
        public void put( StepKey key, StepConfiguration configuration )
        {
            configurations.put( key, configuration );
        }
    }
}
