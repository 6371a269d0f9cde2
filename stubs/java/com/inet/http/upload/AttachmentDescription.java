// Stand-in for the host platform: the JSON description of one uploaded file; its bytes come in the multipart part "attachment<index>".
package com.inet.http.upload;

public class AttachmentDescription
{
    private String name;

    public AttachmentDescription( String name )
    {
        this.name = name;
    }

    /**
     * @return the file name given by the client
     */
    public String getName()
    {
        return name;
    }
}
