// Stand-in for the host platform: asks the product website for new product downloads; this host has no such website.
package com.inet.plugin.website;

import java.io.IOException;
import java.util.Locale;

import javax.annotation.Nonnull;

import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.website.data.WebsiteDownloadResponseData;

public class WebsiteDownloadConnector
{
    private String productId;

    /**
     * Picks the product whose downloads are asked for.
     */
    protected void init()
    {
        productId = ApplicationDescription.get().getStoreProductId();
    }

    /**
     * @param beta whether beta versions count
     * @return the newest download of the product
     * @throws IOException always: this host knows no product website
     */
    public WebsiteDownloadResponseData getWebsiteDownloadResponseData( boolean beta ) throws IOException
    {
        throw new IOException( "no website here (product " + productId + ")" );
    }

    /**
     * @param locale the language of the document
     * @param beta whether beta versions count
     * @param html whether the document is wanted as HTML
     * @return the changes document of the newest version
     * @throws IOException always: this host knows no product website
     */
    protected String getChangesDocument( @Nonnull Locale locale, boolean beta, boolean html ) throws IOException
    {
        throw new IOException( "no website here (product " + productId + ")" );
    }
}
