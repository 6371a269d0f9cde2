// Stand-in for the host platform: service method "website.download.<productId>" that answers the downloads of a product from the product website.
package com.inet.remote.gui.modules.website;

import com.inet.plugin.website.WebsiteDownloadConnector;
import com.inet.plugin.website.data.DownloadLink;
import com.inet.plugin.website.data.WebsiteDownloadResponseData;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WebsiteDownloadHandler extends ServiceMethod<Void, List<DownloadLink>>
{
    private final String productId;

    private final String version;

    private final boolean beta;

    /**
     * @param productId the product, part of the method name
     * @param version the wanted version prefix, "" for the newest
     * @param beta whether beta versions count
     */
    public WebsiteDownloadHandler( String productId, String version, boolean beta )
    {
        this.productId = productId;
        this.version = version;
        this.beta = beta;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "website.download." + productId;
    }

    /**
     * Answers the download links; an empty list if the website can't be reached or has no matching version.
     * {@inheritDoc}
     */
    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object data ) throws IOException
    {
        try
        {
            WebsiteDownloadResponseData download = new WebsiteDownloadConnector()
            {
                {
                    init( WebsiteDownloadHandler.this.productId );
                }
            }.getWebsiteDownloadResponseData( beta );
            if( download != null && download.getDownloadLinks() != null && download.getVersion() != null && download.getVersion().startsWith( version ) )
            {
                return new ArrayList<>( download.getDownloadLinks() );
            }
        }
        catch( IOException e )
        {
            // no website: no downloads
        }
        return new ArrayList<>();
    }
}
