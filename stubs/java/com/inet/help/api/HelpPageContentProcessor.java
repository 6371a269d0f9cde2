// Stand-in for the host platform: post-processes the HTML of a help page before the help delivers it.
package com.inet.help.api;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Document;

import com.inet.plugin.help.HelpPage;

public interface HelpPageContentProcessor
{
    /**
     * Changes the page in place.
     * @param key the key of the help page
     * @param htmlPage the parsed page
     * @param sharedPages the pages delivered together with this one
     * @param locale the locale of the page
     */
    void process( @Nonnull String key, @Nonnull Document htmlPage, @Nonnull List<HelpPage> sharedPages, @Nonnull Locale locale );

    /**
     * Adds a processor; the help runs all registered processors on each page.
     * @param processor the processor
     */
    static void register( @Nonnull HelpPageContentProcessor processor )
    {
        Registry.PROCESSORS.add( processor );
    }

    /**
     * @return the registered processors in the order of registration
     */
    static @Nonnull List<HelpPageContentProcessor> getAll()
    {
        return List.copyOf( Registry.PROCESSORS );
    }

    /**
     * Runs all registered processors on a page (host side).
     * @param key the key of the help page
     * @param htmlPage the parsed page
     * @param sharedPages the pages delivered together with this one
     * @param locale the locale of the page
     */
    static void processAll( @Nonnull String key, @Nonnull Document htmlPage, @Nonnull List<HelpPage> sharedPages, @Nonnull Locale locale )
    {
        for( HelpPageContentProcessor processor : Registry.PROCESSORS )
        {
            processor.process( key, htmlPage, sharedPages, locale );
        }
    }

    /**
     * Holds the registered processors.
     */
    final class Registry
    {
        private static final List<HelpPageContentProcessor> PROCESSORS = new CopyOnWriteArrayList<>();

        private Registry()
        {
        }
    }
}
