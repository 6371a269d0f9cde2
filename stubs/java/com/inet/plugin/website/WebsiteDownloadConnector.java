// Stand-in for the host platform: asks the product website (system property website.baseurl) for the newest download of a product and its changes.
package com.inet.plugin.website;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.lib.markdown.MarkDown2Html;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.website.data.DownloadLink;
import com.inet.plugin.website.data.WebsiteDownloadResponseData;

public class WebsiteDownloadConnector
{
    private String productId;

    /**
     * Picks the host's product, whose downloads are asked for.
     */
    protected void init()
    {
        init( ApplicationDescription.get().getStoreProductId() );
    }

    /**
     * @param productId the product whose downloads are asked for
     */
    protected void init( String productId )
    {
        this.productId = productId;
    }

    /**
     * @param beta whether beta versions count
     * @return the newest version of the product with its date and download links; null if the website has none
     * @throws IOException if the website can't be reached
     */
    public WebsiteDownloadResponseData getWebsiteDownloadResponseData( boolean beta ) throws IOException
    {
        String json = read( "newest?beta=" + beta );
        if( json == null )
        {
            return null;
        }
        JsonObject newest = JsonParser.parseString( json ).getAsJsonObject();
        List<DownloadLink> links = new ArrayList<>();
        for( JsonElement download : newest.getAsJsonArray( "downloads" ) )
        {
            links.add( new DownloadLink( download.getAsJsonObject().get( "label" ).getAsString(), download.getAsJsonObject().get( "link" ).getAsString() ) );
        }
        Date date = Date.from( LocalDate.parse( newest.get( "date" ).getAsString() ).atStartOfDay( ZoneId.systemDefault() ).toInstant() );
        return new WebsiteDownloadResponseData( newest.get( "version" ).getAsString(), date, links );
    }

    /**
     * @param locale the language of the document; the website answers English for a language it has no document in
     * @param beta whether beta versions count
     * @param html whether the document is wanted as HTML instead of markdown
     * @return the changes document of the newest version; null if the website has none
     * @throws IOException if the website can't be reached
     */
    protected String getChangesDocument( @Nonnull Locale locale, boolean beta, boolean html ) throws IOException
    {
        String markdown = read( "changes?beta=" + beta + "&lang=" + locale.getLanguage() );
        return html && markdown != null ? new MarkDown2Html().convert( markdown ) : markdown;
    }

    /**
     * @param request the request below the product, e.g. "newest?beta=true"
     * @return the answer, null if the website knows no such thing (404)
     */
    private String read( String request ) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)new URL( WellKnownWebsites.WEBSITE_BASE_URL + "api/" + productId + "/" + request ).openConnection();
        if( connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND )
        {
            return null;
        }
        try( InputStream in = connection.getInputStream() )
        {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }
}
