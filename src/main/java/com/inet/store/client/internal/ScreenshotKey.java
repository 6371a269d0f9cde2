/*
 * JSON-serializable pair of an artifact key and a screenshot number; the private no-argument
 * constructor serves JSON deserialization.
 */
package com.inet.store.client.internal;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

@JsonData
public class ScreenshotKey {

    private ArtifactKey key;

    private int screenshot;

    private ScreenshotKey() {
        // for JSON
    }

    public ScreenshotKey( @Nonnull ArtifactKey key, int screenshot ) {
        this();
        // Stores a new ArtifactKey built from the argument, not the caller's instance.
        this.key = new ArtifactKey( key );
        this.screenshot = screenshot;
    }


    public @Nonnull ArtifactKey getKey() {
        return key;
    }

    public int getScreenshot() {
        return screenshot;
    }

}
