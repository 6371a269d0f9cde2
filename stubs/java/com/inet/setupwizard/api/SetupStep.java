// Stand-in for the host platform: a step the setup wizard configures and executes.
package com.inet.setupwizard.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.shared.utils.Version;

/**
 * The wizard asks {@link #hasPendingTasks()}, builds the configuration with
 * {@link #updateConfiguration(StepConfigurationStorage, StepsRepository, StepConfiguration, StepKey)}, checks it with
 * {@link #findProblemsWithConfig(StepConfiguration)} and then calls {@link #execute(StepConfiguration, Map)}.
 * @param <C> the configuration type of the step
 */
public abstract class SetupStep<C extends StepConfiguration>
{
    /**
     * How often a step may run.
     */
    public enum ExecutionRestriction
    {
        /** whenever it has pending tasks */
        NONE,
        /** at most once per run of the wizard */
        ONCE_PER_SETUP
    }

    /**
     * Receives the progress while a step executes.
     */
    @FunctionalInterface
    public interface StepExecutionProgressListener
    {
        void progressInfoUpdated( @Nonnull StepExecutionProgressInfo info );
    }

    /** plug-in id to the version the setup last completed for, as properties */
    private static final String           MIGRATED_VERSIONS = "setupwizard/migratedversions";

    private StepExecutionProgressListener progressListener = info -> SetupLogger.LOGGER.debug( stepKey() + ": " + info.getProgress() + "% " + info.getMessage() );

    /**
     * @return the unique key of the step
     */
    public abstract StepKey stepKey();

    /**
     * @return the localized name
     */
    public abstract String getStepDisplayName();

    /**
     * @return true if the step has something to do
     */
    public abstract boolean hasPendingTasks();

    /**
     * @return the order of the step; lower values run first
     */
    public abstract SetupStepPriority getPriority();

    /**
     * Creates or refreshes the configuration of the step.
     * @param storage the stored configurations
     * @param repository all steps
     * @param configuration the previous configuration, may be null
     * @param key the key of the step whose configuration changed
     * @return the new configuration
     */
    public abstract C updateConfiguration( StepConfigurationStorage storage, StepsRepository repository, @Nullable C configuration, StepKey key );

    /**
     * @param configuration the configuration
     * @return the message shown while the step executes
     */
    public abstract InfoMessageGetter getExecutionInfoMessage( C configuration );

    /**
     * @param configuration the configuration
     * @param servletParams the init parameters of the servlet
     * @throws StepExecutionException if the step fails
     */
    public abstract void execute( C configuration, Map<String, String> servletParams ) throws StepExecutionException;

    /**
     * @return the restriction; no restriction by default
     */
    public ExecutionRestriction getExecutionRestriction()
    {
        return ExecutionRestriction.NONE;
    }

    /**
     * @param configuration the configuration
     * @return the problems; none by default
     */
    public SetupStepProblems findProblemsWithConfig( C configuration )
    {
        return new SetupStepProblems();
    }

    /**
     * @param configuration the configuration
     * @return true if the server must restart after the step; false by default
     */
    public boolean doesRequireToRestartServerAfterExecution( C configuration )
    {
        return false;
    }

    /**
     * @return the listener for the progress of {@link #execute(StepConfiguration, Map)}; logs it by default
     */
    protected @Nonnull StepExecutionProgressListener getStepExecutionProgressListener()
    {
        return progressListener;
    }

    /**
     * Called by the wizard before the step executes.
     * @param listener the listener
     */
    public void setStepExecutionProgressListener( @Nonnull StepExecutionProgressListener listener )
    {
        this.progressListener = listener;
    }

    /**
     * @param pluginId the id of a plug-in
     * @return the version of the plug-in the setup last completed for, null if the setup never completed (a new
     *         installation)
     */
    protected @Nullable Version getLastMigratedVersionOf( @Nonnull String pluginId )
    {
        String version = loadMigratedVersions().getProperty( pluginId );
        return version == null ? null : new Version( version );
    }

    /**
     * Called by the wizard after a completed setup for each loaded plug-in.
     * @param pluginId the id of the plug-in
     * @param version the version the setup completed for
     * @throws IOException if the versions cannot be stored
     */
    public static synchronized void setLastMigratedVersion( @Nonnull String pluginId, @Nonnull Version version ) throws IOException
    {
        Properties versions = loadMigratedVersions();
        versions.setProperty( pluginId, version.toString() );
        try( OutputStream out = Persistence.getInstance().resolve( MIGRATED_VERSIONS ).getOutputStream() )
        {
            versions.store( out, null );
        }
    }

    private static synchronized Properties loadMigratedVersions()
    {
        Properties versions = new Properties();
        PersistenceEntry entry = Persistence.getInstance().resolve( MIGRATED_VERSIONS );
        try( InputStream in = entry.getInputStream() )
        {
            if( in != null )
            {
                versions.load( in );
            }
        }
        catch( IOException e )
        {
            SetupLogger.LOGGER.error( e );
        }
        return versions;
    }
}
