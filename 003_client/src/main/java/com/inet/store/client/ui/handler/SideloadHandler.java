/*
 * Handles a plugin upload from the client, unless the store is public. For each entry in the
 * request's attachment list, it reads the multipart part at the same position ("attachment0",
 * "attachment1", …), installs a plugin from that stream, activates it, then starts the task queue
 * and notifies it of the change. A failure in one attachment is recorded and the loop moves on, so
 * later uploads are still processed. The response carries the id of the first plugin installed and
 * all collected error text.
 */
package com.inet.store.client.ui.handler;

import com.inet.http.ClientMessageException;
import com.inet.http.upload.AttachmentDescription;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.internal.ArtifactKey;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.internal.TaskQueue;
import com.inet.store.client.ui.data.SideloadRequest;
import com.inet.store.client.ui.data.SideloadResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Load plugins by a file upload.
 */
public class SideloadHandler extends ServiceMethod<SideloadRequest, SideloadResponse> {

    /**
     * Install and activate the uploaded plugins.
     *
     * @param request the HTTP request.
     * @param response the HTTP response
     * @param sideloadRequest the data for upload
     * @return the id of the first installed plugin and the collected error messages
     * @throws IOException if something fails on IO.
     */
    public SideloadResponse sideload( HttpServletRequest request, HttpServletResponse response, SideloadRequest sideloadRequest ) throws IOException
    {
        // Checked before any part is read, so a public store installs nothing and returns no
        // partial result.
        if( PluginConfigManager.getInstance().isPublicStore() ) {
            throw new ClientMessageException( PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.error.notallowed" ) );
        }
        // Only the first successful upload sets this; it stays null when the list is null or
        // empty, or when every attachment fails.
        String installedPluginId = null;

        StringBuilder errorBuilder = new StringBuilder();
        List<AttachmentDescription> attachments = sideloadRequest.getAttachments();
        if( attachments != null && !attachments.isEmpty() ) {
            int index = 0;
            for( AttachmentDescription ad : attachments ) {
                // The index is raised even when the upload fails, so part names stay matched to
                // list positions: the third attachment always reads "attachment2".
                try( InputStream in = request.getPart( "attachment" + (index++) ).getInputStream() ) {
                    ArtifactKey key = PluginConfigManager.getInstance().uploadPlugin( in );
                    // A null key becomes a ClientMessageException, so it reaches the catch below
                    // and is reported with the localized text.
                    if( key == null ) {
                        throw new ClientMessageException(
                                PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.sideload.error.message" ) );
                    }
                    if( installedPluginId == null ) {
                        installedPluginId = key.getId();
                    }
                    PluginConfigManager.getInstance().activate( key.getId() );
                    TaskQueue.getInstance().start();
                    TaskQueue.getInstance().notifyChanged();
                } catch( Throwable t ) {
                    String message = StringFunctions.getUserFriendlyErrorMessage( t );
                    // Client messages are shown as they are and not logged; any other error is
                    // logged and reported with its user-friendly text.
                    if( t instanceof ClientMessageException ) {
                        message = t.getMessage();
                    } else {
                        LogManager.getApplicationLogger().error( t );
                    }
                    // Two failures give "a.jar: first error\nb.jar: second error", with no
                    // trailing newline.
                    if( errorBuilder.length() > 0 ) {
                        errorBuilder.append( "\n" );
                    }
                    errorBuilder.append( ad.getName() ).append( ": " ).append( message );
                }
            }
        }
        // An empty error string means no attachment failed.
        return new SideloadResponse( installedPluginId, errorBuilder.toString() );
    }

    @Override
    public String getMethodName() {
        // The method name is the key under which the client calls this upload handler.
        return "store.sideload";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public SideloadResponse invoke( HttpServletRequest request, HttpServletResponse response, SideloadRequest sideloadRequest ) throws IOException
    {
        return sideload( request, response, sideloadRequest );
    }

}
