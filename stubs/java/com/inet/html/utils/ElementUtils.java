// Stand-in for the host platform: finds elements in a parsed HTML document.
package com.inet.html.utils;

import javax.annotation.Nullable;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;

public final class ElementUtils
{
    private ElementUtils()
    {
    }

    /**
     * @param doc the document
     * @return the body element or null if the document has none
     */
    public static @Nullable Element getBodyElement( Document doc )
    {
        return find( doc.getDefaultRootElement(), HTML.Tag.BODY );
    }

    private static Element find( Element element, HTML.Tag tag )
    {
        if( element.getAttributes().getAttribute( StyleConstants.NameAttribute ) == tag )
        {
            return element;
        }
        for( int i = 0; i < element.getElementCount(); i++ )
        {
            Element found = find( element.getElement( i ), tag );
            if( found != null )
            {
                return found;
            }
        }
        return null;
    }
}
