// Stand-in for the host platform: tells whether the host runs as a production system (system property host.production).
package com.inet.shared.utils;

public class ProductionEnvironmentCheck
{
    /**
     * @return true if the system property "host.production" is "true"
     */
    public static boolean inProduction()
    {
        return Boolean.getBoolean( "host.production" );
    }
}
