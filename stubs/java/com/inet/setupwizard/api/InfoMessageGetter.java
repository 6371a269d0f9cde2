// Stand-in for the host platform: supplies a localized message when the wizard shows it.
package com.inet.setupwizard.api;

@FunctionalInterface
public interface InfoMessageGetter
{
    /**
     * @return the message in the current locale
     */
    String getMessage();
}
