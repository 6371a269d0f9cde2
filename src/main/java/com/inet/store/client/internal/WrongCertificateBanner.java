/*
 * Global danger banner showing a translated message built from the certificate host and issuer
 * given at construction. It is offered to every user, including a null user ID, is shown only in
 * the app at path "/store", and has no link.
 */
package com.inet.store.client.internal;

import com.inet.globalbanner.GlobalBanner;
import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Display a global banner when no connection was possible - possibly because of invalid certificate check.
 */
public class WrongCertificateBanner implements GlobalBanner{

    private String certHost;
    private String certIssuer;

    WrongCertificateBanner( @Nonnull String certHost, @Nonnull String certIssuer) {
        this.certHost = certHost;
        this.certIssuer = certIssuer;
    }

    @Override
    public @Nonnull String getExtensionName() {
        return "store.wrong.certificate";
    }

    @Override
    public @Nonnull String getText() {
        // The host and the issuer fill the two arguments of the "err.mitm" message.
        return PluginConfigManager.MSG.getMsg("err.mitm", certHost, certIssuer );
    }

    @Override
    public @Nonnull BannerType getBannerType() {
        return BannerType.danger;
    }

    @Override
    public boolean isAvailableForUser( @Nullable GUID userID ) {
        return true;
    }

    @Override
    public boolean isVisibleInApp( @Nonnull String appPath ) {
        return "/store".equals( appPath );
    }

    @Override
    public BannerLink getLink() {
        return null;
    }
}
