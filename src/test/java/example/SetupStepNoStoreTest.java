package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.internal.NodeRestarter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.shared.utils.Version;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The start of a production host after a core update to 26.4 while the store can't be reached.
 */
public class SetupStepNoStoreTest
{
    @Test
    public void stepGivesCannotConnectMessage() throws Exception
    {
        System.setProperty( "host.datadir", Files.createTempDirectory( "hostdata" ).toString() );
        System.setProperty( "host.production", "true" );
        System.setProperty( "host.coreversion", "26.4.1" );
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            System.setProperty( "store.baseurl", "http://localhost:" + socket.getLocalPort() + "/" );
        }
        SetupStep.setLastMigratedVersion( "inetcore", new Version( "25.10.587" ) );
        NodeRestarter.setExit( code -> { } ); // the step asks for a restart, this JVM stays
        TestHost.get();

        // the installed demo.exporter (for core 25.10) is not loaded and can't be updated
        List<StepExecutionWarnings.Warning> warnings = StepExecutionWarnings.get().getWarnings();
        assertEquals( 1, warnings.size() );
        assertEquals( StepExecutionWarnings.Level.WARN, warnings.get( 0 ).getLevel() );
        String message = warnings.get( 0 ).getMessage();
        assertTrue( message.contains( "href=\"../store\"" ) && message.contains( ">demo.exporter</a>" ), message );
    }
}
