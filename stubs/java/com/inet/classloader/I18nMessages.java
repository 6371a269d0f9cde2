// Stand-in for the host platform: localized messages from a plug-in's ResourceBundle, in the locale of the thread.
package com.inet.classloader;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.inet.http.servlet.ClientLocale;

public class I18nMessages
{
    private static final ResourceBundle.Control CONTROL = ResourceBundle.Control.getNoFallbackControl( ResourceBundle.Control.FORMAT_PROPERTIES );

    private final String baseName;

    private final ClassLoader loader;

    /**
     * @param baseName the base name of the bundle, e.g. "com.example.i18n.Messages"
     * @param loaderClass a class of the plug-in whose class loader finds the bundle
     */
    public I18nMessages( String baseName, Class<?> loaderClass )
    {
        this.baseName = baseName;
        this.loader = loaderClass.getClassLoader();
    }

    /**
     * @param locale the locale
     * @return the bundle
     * @throws MissingResourceException if there is no bundle
     */
    public ResourceBundle getBundle( Locale locale )
    {
        return ResourceBundle.getBundle( baseName, locale, loader, CONTROL );
    }

    /**
     * @param key the message key
     * @param args the values for the placeholders {0}, {1}, ...
     * @return the message in the locale of the current thread; the key if there is no such message
     */
    public String getMsg( String key, Object... args )
    {
        Locale locale = ClientLocale.getThreadLocale();
        if( locale == null )
        {
            locale = Locale.getDefault();
        }
        String pattern;
        try
        {
            pattern = getBundle( locale ).getString( key );
        }
        catch( MissingResourceException e )
        {
            return key;
        }
        return new MessageFormat( pattern, locale ).format( args == null ? new Object[0] : args );
    }
}
