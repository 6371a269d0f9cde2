// Stand-in for the host platform: a message bar the web UI shows above the apps.
package com.inet.globalbanner;

import com.inet.id.GUID;

public interface GlobalBanner
{
    /**
     * The look of a banner.
     */
    enum BannerType
    {
        danger
    }

    /**
     * A link shown in a banner.
     */
    class BannerLink
    {
        private final String text;

        private final String url;

        public BannerLink( String text, String url )
        {
            this.text = text;
            this.url = url;
        }

        public String getText()
        {
            return text;
        }

        public String getUrl()
        {
            return url;
        }
    }

    /**
     * @return the unique name of the banner
     */
    String getExtensionName();

    String getText();

    BannerType getBannerType();

    /**
     * @param userID the user, may be null
     * @return true if the user sees the banner
     */
    boolean isAvailableForUser( GUID userID );

    /**
     * @param appPath the path of the app, e.g. "/store"
     * @return true if the banner is shown in this app
     */
    boolean isVisibleInApp( String appPath );

    /**
     * @return the link of the banner or null
     */
    BannerLink getLink();
}
