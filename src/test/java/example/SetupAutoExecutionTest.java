package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.config.internal.NodeRestarter;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A new production installation whose setup runs without a user (-Dsetupautoexecution=true).
 */
public class SetupAutoExecutionTest
{
    @Test
    public void newDataFolderStartsRunsTheStepAndRestarts() throws Exception
    {
        // Both properties must be set before the host starts, because the setup step runs during
        // the start.
        System.setProperty( "host.production", "true" );
        System.setProperty( "setupautoexecution", "true" );
        CompletableFuture<Integer> exitCode = new CompletableFuture<>();
        // Set before TestHost.get(): the restart is requested during the start, so an exit hook
        // set afterwards would come too late.
        NodeRestarter.setExit( exitCode::complete );
        TestHost.get();
        // nothing is set in plugins.activated yet; the step updates the installed demo.exporter and asks for the restart
        assertEquals( Integer.valueOf( 3 ), exitCode.get( 10, TimeUnit.SECONDS ) );
    }
}
