// Stand-in for the host platform: a part a plug-in adds to a combined file the host serves, e.g. "store.js" of the app "remotegui".
package com.inet.file;

import com.inet.file.FileCombiner.CombinedFile;

public class CombinedFileDescription
{
    private final String application;

    private final int order;

    private final String fileName;

    private final CombinedFile file;

    /**
     * @param application the application the file belongs to, e.g. "remotegui"
     * @param fileName the name of the combined file, e.g. "store.js"
     * @param file the content
     */
    public CombinedFileDescription( String application, String fileName, CombinedFile file )
    {
        this( application, 0, fileName, file );
    }

    /**
     * @param application the application the file belongs to, e.g. "remotegui"
     * @param order the position among the parts of the same file (lower first)
     * @param fileName the name of the combined file, e.g. "defaulttheme.css"
     * @param file the content
     */
    public CombinedFileDescription( String application, int order, String fileName, CombinedFile file )
    {
        this.application = application;
        this.order = order;
        this.fileName = fileName;
        this.file = file;
    }

    public String getApplication()
    {
        return application;
    }

    public int getOrder()
    {
        return order;
    }

    public String getFileName()
    {
        return fileName;
    }

    public CombinedFile getFile()
    {
        return file;
    }
}
