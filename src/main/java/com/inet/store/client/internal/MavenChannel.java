package com.inet.store.client.internal;

import com.inet.annotations.InternalApi;

/**
 * The channel a plugin artifact comes from.
 */
@InternalApi
public enum MavenChannel
{
                     /**
                      * Released artifact
                      */
                     Release, /**
                               * Beta artifact
                               */
                     Beta, /**
                            * Plugin jar that is manual uploaded
                            */
                     Uploaded;

}
