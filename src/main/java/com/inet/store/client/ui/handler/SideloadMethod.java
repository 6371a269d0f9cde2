/*
 * Installs plugin files posted with the request: for each described attachment it reads the
 * matching multipart part, uploads it as a plugin, activates it and then has the store worker
 * finish loading and notify its listeners. Calls on the public store, or with system permissions
 * turned off, are rejected before any upload. A failure on one attachment does not stop the
 * others; its message is gathered into one error text, and the response carries the id of the
 * first plugin that uploaded along with that text.
 */
package com.inet.store.client.ui.handler;

import com.inet.http.ClientMessageException;
import com.inet.http.upload.AttachmentDescription;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.store.client.PluginStoreClientPlugin;
import com.inet.store.client.internal.ArtifactKey;
import com.inet.store.client.internal.PluginConfigManager;
import com.inet.store.client.internal.StoreWorker;
import com.inet.store.client.ui.data.SideloadRequest;
import com.inet.store.client.ui.data.SideloadResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A server method to sideload a plugin from a byte stream.
 */
public class SideloadMethod extends ServiceMethod<SideloadRequest, SideloadResponse>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "store.sideload";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object o )
        throws IOException
    {
        return sideload( request, response, (SideloadRequest)o );
    }

    /**
     * Uploads and activates the attached plugins.
     * @param request the request
     * @param response the response
     * @param parameter the descriptions of the attachments
     * @return the id of the first sideloaded plugin and the collected error messages
     * @throws IOException if an I/O error occurs
     */
    public SideloadResponse sideload( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                      SideloadRequest parameter ) throws IOException
    {
        // this is not allowed if we use the public store instance
        if( PluginConfigManager.getInstance().isPublicStore() )
        {
            throw new ClientMessageException( PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.error.notallowed" ) );
        }

        // this is not allowed if we have a local store but with disabled system permission
        if( !SystemPermissionChecker.isSystemPermissionsEnabled() )
        {
            // Sideloading requires system permissions to be enabled even on a local store.
            throw new ClientMessageException(
                PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.sideload.error.disabled" ) );
        }

        // Holds only the first uploaded plugin's id; it is set right after upload, so it is kept
        // even if the later activation of that plugin fails.
        String sideloadedPlugin = null;
        // Collects one line per failed attachment in the form "name: message", joined with
        // newlines; it stays empty when all succeed.
        StringBuilder error = new StringBuilder();
        List<AttachmentDescription> attachments = parameter.getAttachments();
        // With no attachment descriptions nothing is uploaded and the response is a null id with
        // an empty error text.
        if( attachments != null && !attachments.isEmpty() )
        {
            int index = 0;
            for( AttachmentDescription attachmentDescription : attachments )
            {
                try
                {
                    // Parts are named "attachment0", "attachment1" and so on by list position; the
                    // index is increased before the null check, so a missing part does not shift
                    // the names of the ones after it.
                    Part part = request.getPart( "attachment" + index++ );
                    if( part == null )
                    {
                        // A missing part is skipped without adding an error line.
                        continue;
                    }
                    try( InputStream in = part.getInputStream() )
                    {
                        // upload the plugin
                        ArtifactKey pluginArtifactKey = PluginConfigManager.getInstance().uploadPlugin( in );
                        // A null key means the stream was not accepted as a plugin; the exception
                        // is caught below and recorded like any other failure for this attachment.
                        if( pluginArtifactKey == null )
                        {
                            throw new ClientMessageException(
                                PluginStoreClientPlugin.CLIENT_MSG.getMsg( "store.sideload.error.message" ) );
                        }
                        if( sideloadedPlugin == null )
                        {
                            sideloadedPlugin = pluginArtifactKey.getId();
                        }

                        // activate the uploaded plugin
                        PluginConfigManager.getInstance().activate( pluginArtifactKey.getId() );

                        // Loading is finished and listeners are notified after each attachment,
                        // not once after the loop.
                        StoreWorker.getInstance().finishLoading();
                        StoreWorker.getInstance().notifyListeners();
                    }
                }
                catch( Throwable e )
                {
                    // Any Throwable is caught so one bad file cannot end the loop; the error line
                    // uses the attachment's described name, not the part name.
                    String message = StringFunctions.getUserFriendlyErrorMessage( e );
                    if( e instanceof ClientMessageException )
                    {
                        // Client messages are meant for the user and are taken as they are without
                        // logging.
                        message = e.getMessage();
                    }
                    else
                    {
                        // Other failures are logged in full, while the user only sees the friendly
                        // message.
                        LogManager.getApplicationLogger().error( e );
                    }
                    // The newline goes before every entry but the first, so the text has no
                    // leading or trailing separator; failures on two attachments give exactly two
                    // lines.
                    if( error.length() > 0 )
                    {
                        error.append( "\n" );
                    }
                    error.append( attachmentDescription.getName() ).append( ": " ).append( message );
                }
            }
        }
        return new SideloadResponse( sideloadedPlugin, error.toString() );
    }

}
