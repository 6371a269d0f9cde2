// Stand-in for the host platform: JSON mapping with Gson (fields, transient skipped, nulls omitted, enums by name).
package com.inet.lib.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;

public class Json
{
    static final Gson GSON = new GsonBuilder().create();

    /**
     * @param clazz the class of the value
     * @param genericTypes the type arguments of the class, if it is generic
     * @return the full type
     */
    static Type typeOf( Class<?> clazz, Type... genericTypes )
    {
        if( genericTypes == null || genericTypes.length == 0 )
        {
            return clazz;
        }
        return new JsonParameterizedType( clazz, genericTypes );
    }

    public String toJson( Object value )
    {
        return GSON.toJson( value );
    }

    /**
     * Writes the value as UTF-8 JSON. The stream is flushed, not closed.
     * @param value the value
     * @param out the target
     */
    public void toJson( Object value, OutputStream out )
    {
        try
        {
            Writer writer = new OutputStreamWriter( out, StandardCharsets.UTF_8 );
            GSON.toJson( value, writer );
            writer.flush();
        }
        catch( IOException e )
        {
            throw new JsonIOException( e );
        }
    }

    /**
     * Reads UTF-8 JSON. The stream is not closed.
     * @param <T> the value type
     * @param in the source
     * @param clazz the class of the value
     * @param genericTypes the type arguments of the class, if it is generic
     * @return the value, null for empty input
     */
    public <T> T fromJson( InputStream in, Class<? extends T> clazz, Type... genericTypes )
    {
        return fromJson( new InputStreamReader( in, StandardCharsets.UTF_8 ), clazz, genericTypes );
    }

    public <T> T fromJson( Reader reader, Class<? extends T> clazz, Type... genericTypes )
    {
        return GSON.fromJson( reader, typeOf( clazz, genericTypes ) );
    }

    public <T> T fromJson( Reader reader, Type type )
    {
        return GSON.fromJson( reader, type );
    }

    public <T> T fromJson( String json, Type type )
    {
        return GSON.fromJson( json, type );
    }
}
