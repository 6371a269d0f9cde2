// Stand-in for the host platform: access of plug-ins to the help system, registered as extension by the /help host.
package com.inet.plugin.help;

import java.io.IOException;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface HelpAdminBackdoor
{
    /**
     * Drops the search index of the help so it is built again.
     */
    void resetSearch();

    /**
     * @param locale the language
     * @param key the key of the help page, e.g. "current-changes"
     * @return the HTML content of the page, or null if there is no such page
     * @throws IOException if the page can not be read
     */
    @Nullable
    String getHelpPageContent( @Nonnull Locale locale, @Nonnull String key ) throws IOException;
}
