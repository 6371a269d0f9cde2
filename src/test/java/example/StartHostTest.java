/*
 * Checks that the store page is served with its localized title and that the root page links to
 * it. It then gathers the service method names of every servlet registered at /store and compares
 * them with the complete expected set, so adding or removing a service method makes the test fail.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.store.client.PluginStoreClientPlugin;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

public class StartHostTest
{
    @Test
    public void startServesStorePageAndItsServiceMethods() throws Exception
    {
        String page = TestHost.request( "store", null );
        assertTrue( page.startsWith( "200 " ), page );
        assertTrue( page.contains( "<title>" + PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.title" ) + "</title>" ), page );
        assertTrue( TestHost.request( "", null ).contains( "href=\"store\"" ) );

        // A set: duplicate names collapse, and Set equality below ignores order.
        Set<String> names = new TreeSet<>();
        for( PluginServlet servlet : ServerPluginManager.getInstance().get( PluginServlet.class ) )
        {
            if( "/store".equals( servlet.getPathSpec() ) )
            {
                // Any servlet at /store must be an AngularApplicationServlet, or this cast throws
                // a ClassCastException.
                for( ServiceMethod<?, ?> method : ( (AngularApplicationServlet)servlet ).getServiceMethods() )
                {
                    names.add( method.getMethodName() );
                }
            }
        }
        // The comparison is exact in both directions, so an unexpected extra method fails just
        // like a missing one.
        assertEquals( Set.of( "store.initialize", "store.loadplugins", "store.icon", "store.loadplugindetails", "store.screenshot",
                              "store.teaser", "store.prepareaction", "store.executeaction", "store.restart", "store.savesettings",
                              "store.sideload", "store.loadsuggestions", "store.producticon", "store.vendoricon",
                              "store.storeproducticon", "store.changelog", "store.updatenow", "store.pluginhistory" ), names );
    }
}
