package com.inet.store.client.ui.data;

import com.inet.annotations.JsonData;
import com.inet.http.upload.AttachmentDescription;

import java.util.List;

/**
 * Request to side load plugins.
 *
 */
@JsonData
public class SideloadRequest
{

    /**
     * Files uploaded by the client that should be installed as side-loaded plugins.
     */
    private List<AttachmentDescription> attachments;

    /**
     * @return the attachments
     */
    public List<AttachmentDescription> getAttachments()
    {
        return attachments;
    }

}
