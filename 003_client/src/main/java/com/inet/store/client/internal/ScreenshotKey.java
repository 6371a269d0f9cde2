package com.inet.store.client.internal;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Key to one screenshot of a plugindetails.
 */
@JsonData
public class ScreenshotKey
{

    private ArtifactKey key;

    private int screenshot;

    /**
     * Only for json.
     */
    private ScreenshotKey()
    {
        super();

    }

    /**
     * Create a screenshot key.
     *
     * @param key that has the screenshots
     * @param screenshot index of the screenshot
     */
    public ScreenshotKey( @Nonnull ArtifactKey key, int screenshot )
    {
        this();
        // Copies the key, so a PluginDetail passed in is reduced to a plain ArtifactKey with just
        // id, version and channel.
        this.key = new ArtifactKey( key );
        this.screenshot = screenshot;
    }

    /**
     * The requested plugin.
     *
     * @return the requested plugin
     */
    @Nonnull
    public ArtifactKey getKey()
    {
        return key;
    }

    /**
     * The index of the requested screenshot.
     *
     * @return the index of the requested screenshot
     */
    public int getScreenshot()
    {
        return screenshot;
    }
}
