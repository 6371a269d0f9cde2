/*
 * Copies the Release and installed archives of stubs/store into a temporary store folder, switches
 * the host to production mode and obtains the shared host once for both tests. The first test
 * shows that the setup step has pending tasks only when the last migrated core version is older
 * and the host runs in production. It then removes the update from the store, so the wizard run
 * ends with a single error warning and the installed archive keeps its version. The second test
 * checks that the wizard's core script carries the step's client message.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.SetupWizard;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.shared.utils.Version;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.internal.PluginConfigManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A new production installation with a copy of the sample store.
 */
public class SetupStepBranchesTest
{
    /**
     * The temporary copy of the sample store; the first test deletes an archive from it, so the
     * files under stubs/store are not changed.
     */
    private static Path store;

    @BeforeAll
    static void start() throws Exception
    {
        // Only Release and installed are copied; each target folder is created before copying,
        // since Files.copy does not create parent folders.
        store = Files.createTempDirectory( "store" );
        for( String folder : new String[] { "Release", "installed" } )
        {
            Files.createDirectories( store.resolve( folder ) );
            // stubs/store must hold both folders, because listFiles returns null for a missing one
            // and the loop would throw.
            for( File zip : new File( "stubs/store", folder ).listFiles() )
            {
                Files.copy( zip.toPath(), store.resolve( folder ).resolve( zip.getName() ) );
            }
        }
        // Both properties are set before TestHost.get() is called, so they are already present
        // when it runs.
        System.setProperty( "store.folder", store.toString() );
        System.setProperty( "host.production", "true" );
        TestHost.get();
    }

    @Test
    public void stepRunsOnlyInProductionAfterCoreChange() throws Exception
    {
        // a new installation: the start did not update the installed plug-in
        File installed = new File( System.getProperty( "host.datadir" ), "shipped-plugins/demo.exporter.zip" );
        assertEquals( "25.10.1", SetupStepUpdateTest.version( installed ) );

        // The first registered SetupStep is the one under test; both the checks on pending tasks
        // and the wizard run below depend on it.
        SetupStep<?> step = ServerPluginManager.getInstance().get( SetupStep.class ).get( 0 );
        // With the last migrated core at 25.10.1 the step sees no change and reports no tasks.
        SetupStep.setLastMigratedVersion( "inetcore", new Version( "25.10.1" ) );
        assertFalse( step.hasPendingTasks() );
        // The older core version 25.4.1 stays set for the wizard run below; only host.production
        // decides between the next two checks.
        SetupStep.setLastMigratedVersion( "inetcore", new Version( "25.4.1" ) );
        System.setProperty( "host.production", "false" );
        assertFalse( step.hasPendingTasks() );
        // Production mode is turned back on before the wizard runs; otherwise the step would have
        // no tasks and produce no warning.
        System.setProperty( "host.production", "true" );
        assertTrue( step.hasPendingTasks() );

        // the update has gone from the store: the step reports it and keeps the installed version
        Files.delete( store.resolve( "Release/demo.exporter-25.10.2.zip" ) );
        // The warnings are read right after run returns, so they must already hold the step's
        // result by then.
        SetupWizard.run( ServerPluginManager.getInstance() );
        List<StepExecutionWarnings.Warning> warnings = StepExecutionWarnings.get().getWarnings();
        assertEquals( 1, warnings.size() );
        assertEquals( StepExecutionWarnings.Level.ERROR, warnings.get( 0 ).getLevel() );
        String message = warnings.get( 0 ).getMessage();
        // The expected prefix is the localized message with an empty last argument, so whatever
        // text follows it in the warning is accepted.
        assertTrue( message.startsWith( PluginConfigManager.MSG.getMsg( "setup.updatePluginStep.couldNotUpdatePlugin", "Demo Exporter", "" ) ), message );
        assertEquals( "25.10.1", SetupStepUpdateTest.version( installed ) );
    }

    @Test
    public void setupScriptHasClientMessages() throws Exception
    {
        // The answer string begins with the HTTP status and a space, so a served script starts
        // with "200 ".
        String script = TestHost.request( "js/setupWizardCore.js", null );
        assertTrue( script.startsWith( "200 " ), script );
        // The message must appear as a quoted JSON key and value inside the script, in the client
        // message bundle's wording.
        assertTrue( script.contains( "\"setup.updatePluginStep.displayname\":\"" + PluginStoreClientPlugin.SETUP_CLIENT_MSG.getMsg( "setup.updatePluginStep.displayname" ) + "\"" ), script );
    }
}
