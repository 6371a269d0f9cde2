// Stand-in for the host platform: changes old configuration values into their current form.
package com.inet.config;

@FunctionalInterface
public interface ConfigurationMigrator
{
    void migrate( Configuration configuration );
}
